package com.ibm.eric;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

/**
 * Parses files in memory and keeps info about the RME tags in them.
 */
public class ERICFileParser {

    // File and information extracted from it
    private static IFile file = null;
    /**
     * One file is held at a time in these static fields. Parsing a different file replaces every
     * list, and all lookups below read the last file parsed.
     */
    private static IDocument doc = null;
    private static ArrayList depthContents = null;
    private static ArrayList classifierInfos = null;
    private static ArrayList elementInfos = null;
    private static ArrayList toolInfos = null;

    // Strings defining RME tags
    private static String RME_BEGIN = " " + "{{{" + "RME";  //$NON-NLS-1$  //$NON-NLS-2$
    /**
     * Each tag string begins with a blank, so a tag is found only when a blank comes before it. A
     * tag at the very start of a line is not matched.
     */
    private static String RME_END   = " " + "}}}" + "RME";  //$NON-NLS-1$  //$NON-NLS-2$
    private static String USR_BEGIN = " " + "{{{" + "USR";  //$NON-NLS-1$  //$NON-NLS-2$
    private static String USR_END   = " " + "}}}" + "USR";  //$NON-NLS-1$  //$NON-NLS-2$

    /**
     * Information for source code file elements
     */
    private static class RmeClassifierInfo {
        String classifier; // Name of this classifier
        String kind;       // Which kind of element is described
        String element;    // Name of this element
        int rmeBegin;      // start line of this text
        int rmeEnd;        // end line of this text
        int usrBegin;      // start line of this text
        int usrEnd;        // end line of this text
        int depth;         // nesting depth
    }

    /**
     * Information for a line in a file.
     */
    private static class RmeLine {
        ArrayList keyList;
        ArrayList valList;

        /**
         * Constructor. Parses a line in a file.
         * Sets the fields keyList and valList, which hold the keywords
         * for this line.
         */
	RmeLine(String lineContents) {
            //  {{{RME components 'com_ibm_values' 'com_ibm_values'  }}}RME
            //  {{{RME classifier 'classifier' inherits 'classifier'  }}}RME
            //  {{{RME operation 'initialiser' bind  'op' import  }}}RME
            //  {{{RME generalisation to 'classifier' parent  }}}RME
            //  {{{RME attribute 'ComponentList' Default '<unknown>' Access Public Classifier 'Owner'   Type 'Base Types::Pointer'   Multiplicity '*'  Contains pointer  }}}RME
            //  {{{RME attribute 'instanceAttribute' Default '0' Access Public Classifier 'Owner'   Type 'Base Types::Integer'   Constraint 'Multiplicity'  Contains pointer  }}}RME
            //  {{{RME transition from 'COND_TestWaiting' to 'COND_EchoReady' channel 'in_Queue' 'EchoSDT' }}}RME
    
            keyList = new ArrayList(5);
            // Only quoted values are collected, each paired with the text before it. Trailing bare
            // words such as "import" or "parent" are dropped, because the loop stops once no
            // further blank-quote pair follows.
            valList = new ArrayList(5);
            String s = lineContents;
            int    n = s.indexOf(RME_BEGIN);
            if (n < 0) return; // no RME found
            int    c = n+RME_BEGIN.length();
            int    p;
            for (;;) {
                // After a value, c sits on the blank that follows the closing quote. This skips
                // that blank so the key starts at its first letter.
                c++; // skip the blank before the key
                p = s.indexOf(" '", c);      //$NON-NLS-1$
                if (p < 0) break;
                // The key is kept verbatim up to the blank before the quote. In "bind  'op'" the
                // two blanks give the key "bind " with one trailing blank.
                String key = s.substring(c, p);
                c = p+2;
                // A value without a closing quote makes substring throw. getContents catches that
                // and reports the whole file as not parsed.
                p = s.indexOf("'", c);         //$NON-NLS-1$
                String val = s.substring(c, p);
                c = p+1;
                keyList.add(key);
                valList.add(val);
            }
            keyList.trimToSize();
            valList.trimToSize();
        }
        
        // Returns the key for the specified index.
        // If index is larger than the number of params processed, an empty String is returned.
        String getKey(int index) { return (index >= keyList.size() ? "" : (String) keyList.get(index)); } //$NON-NLS-1$

        // Returns the value for the specified index.
        // If index is larger than the number of params processed, an empty String is returned.
        String getVal(int index) { return (index >= valList.size() ? "" : (String) valList.get(index)); } //$NON-NLS-1$
        
        // Returns the number of params in this line.
        int getSize() { return valList.size(); }
    }


    /**
     * Dumps the contents of the fields of the file to System.out for debugging.
     */
    private static void dump() {
        System.out.println("CLASSIFIER INFO:"); //$NON-NLS-1$
        // Needs findRmeTags to have run, since the lists are null before the first parse.
        int size = classifierInfos.size();
        for (int i=0; i<size; i++) {
            RmeClassifierInfo info = (RmeClassifierInfo) classifierInfos.get(i);
            System.out.println("info["+i+"]d:("+info.depth+")c:("+info.classifier+")r:("+info.rmeBegin+"-"+info.rmeEnd+")"); //$NON-NLS-1$  //$NON-NLS-2$
        }

        System.out.println("ELEMENT INFO:"); //$NON-NLS-1$
        size = elementInfos.size();
        for (int i=0; i<size; i++) {
            RmeClassifierInfo info = (RmeClassifierInfo) elementInfos.get(i);
            System.out.println("elem["+i+"]c:("+info.classifier+")k:("+info.kind+")e:("+info.element+")l:("+info.rmeBegin+"-"+info.rmeEnd+")u:("+info.usrBegin+"-"+info.usrEnd+")"); //$NON-NLS-1$  //$NON-NLS-2$   //$NON-NLS-3$
        }

        System.out.println("TOOL INFO:"); //$NON-NLS-1$
        size = toolInfos.size();
        for (int i=0; i<size; i++) {
            RmeClassifierInfo info = (RmeClassifierInfo) toolInfos.get(i);
            System.out.println("tool["+i+"]c:("+info.classifier+")e:("+info.element+")l:("+info.rmeBegin+"-"+info.rmeEnd+")u:("+info.usrBegin+"-"+info.usrEnd+")"); //$NON-NLS-1$   //$NON-NLS-2$
        }     
    }

    /**
     * Adds information about a begin tag in a file, which describes a classifier.
     * @param rmeLine RmeLine: The line to be processed.
     * @param depth int: Indicates the depth of the line in the begin-end tags.
     * @return boolean: True means, that the line was processed, else not.
     */
    private static boolean addClassifier(RmeLine rmeLine, int depth) {
        // Lines with more than one param are no classifiers
        //  {{{RME classifier 'classifier' inherits 'classifier'  }}}RME
        //  {{{RME components 'com_ibm_values' 'com_ibm_values'  }}}RME
        if (rmeLine.getSize() > 1) return false;

        // Which tags should be checked?
        String key = rmeLine.getKey(0);
        // Keys must match exactly. A key with a stray blank, or "components", is left to the later
        // add methods.
        if (!key.equals("classifier") && !key.equals("component")) return false; //$NON-NLS-1$   //$NON-NLS-2$
        String val = rmeLine.getVal(0);
        // The same info object stays in depthContents and goes into classifierInfos, so the later
        // end and USR line updates show up in the list too.
        RmeClassifierInfo info = (RmeClassifierInfo) depthContents.get(depth);
        // Create string for info.classifier
        if (depth > 0) {
            RmeClassifierInfo parentInfo = (RmeClassifierInfo) depthContents.get(depth-1);
            // The first level is joined with "..", deeper ones with "::". Root "Pkg", then "Cls",
            // then "Inner" gives "Pkg..Cls::Inner".
            val = parentInfo.classifier + (depth == 1 ? ".." : "::") + val; //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
        }
        info.classifier = val;
        classifierInfos.add(info);
        return true;
    }
	
	// Are the submitted elements uml element of RSA?
	static boolean isElement(String element){
		if (element.equals("transition")||element.equals("enter")||
			element.equals("exit")||element.equals("choicePoint")||
			element.equals("operation")) return true;
		return false;
	}

    /**
     * Adds information about a begin tag in a file, which describes an element.
     * @param rmeLine RmeLine: The line to be processed.
     * @param depth int: Indicates the depth of the line in the begin-end tags.
     * @return boolean: True means, that the line was processed, else not.
     */
    private static boolean addElement(RmeLine rmeLine, int depth) {
        // try the first key and val for uml element name
        // {{{RME transition from 'COND_TestWaiting' to 'COND_EchoReady' channel 'in_Queue' 'EchoSDT' }}}RME
        String key = rmeLine.getKey(0);
        String val = rmeLine.getVal(0);
		
        // Lines such as "xyz 'a' operation 'b'" carry the kind in the second pair.
        if (!isElement(key)) {
            // try the second key and val for uml element name
            key = rmeLine.getKey(1);
            val = rmeLine.getVal(1);
        }

        if (!isElement(key)) return false;

        // fill the info variable for the element
        RmeClassifierInfo info = (RmeClassifierInfo) depthContents.get(depth);
        // Expects depth of at least 1, because the element copies the classifier of the enclosing
        // tag.
        RmeClassifierInfo parentInfo = (RmeClassifierInfo) depthContents.get(depth-1);
        info.kind  = key;
        info.element = val;
        // Create string for info.classifier
        info.classifier = parentInfo.classifier;
        elementInfos.add(info);
        return true;
    }

    /**
     * Adds information about a begin tag in a file, which describes a tool.
     * @param rmeLine RmeLine: The line to be processed.
     * @param depth int: Indicates the depth of the line in the begin-end tags.
     * @return boolean: True means, that the line was processed, else not.
     */
    private static boolean addTool(RmeLine rmeLine, int depth) {
        //  {{{RME tool 'AndSymbolTool' in 'AndSymbolTool'  }}}RME
        //  {{{RME tool 'InitialNodeSymbolTool' of 'Sync Diagram'  }}}RME

        // tool in uml package tool...d_ad..base12
        String ownerElement = ""; //$NON-NLS-1$
        String key = rmeLine.getKey(0);
        String val = ""; //$NON-NLS-1$
        if (key.equals("tool")) { //$NON-NLS-1$
            // With "tool" first, the element name is the second value. For "tool 'A' of 'Sync
            // Diagram'" that is "Sync Diagram".
            val = rmeLine.getVal(1);
        } else {
            // Otherwise the first value names the owner, the second key must be "tool", and the
            // third value is the element.
            ownerElement = rmeLine.getVal(0);
            key = rmeLine.getKey(1);
            val = rmeLine.getVal(2);
        }
        if (!key.equals("tool")) return false; //$NON-NLS-1$

        // fill the info variable for a tool only  
        RmeClassifierInfo info = (RmeClassifierInfo) depthContents.get(depth);
        RmeClassifierInfo parentInfo = (RmeClassifierInfo) depthContents.get(depth-1);
        info.kind  = ""; //$NON-NLS-1$
        info.element = val;
        // Create string for info.classifier
        if (ownerElement.equals("")) { //$NON-NLS-1$
            info.classifier = parentInfo.classifier;
        } else {
            RmeClassifierInfo rootInfo = (RmeClassifierInfo) depthContents.get(0);
            // Owner names under the root are rewritten to the ".." form of addClassifier. Root
            // "Pkg" and owner "Pkg::Sub::C" give "Pkg..Sub::C".
            if (ownerElement.startsWith(rootInfo.classifier + "::")) { //$NON-NLS-1$
                int length = rootInfo.classifier.length();
                info.classifier = rootInfo.classifier + ".." + ownerElement.substring(length+2); //$NON-NLS-1$
            } else {
                info.classifier = parentInfo.classifier + (depth == 1 ? ".." : "::") + ownerElement; //$NON-NLS-1$  //$NON-NLS-2$
            }
        }
        toolInfos.add(info);
        return true;
    }

    // Any other begin tag takes over the classifier of its parent.
    private static boolean addOther(RmeLine rmeLine, int depth) {
        RmeClassifierInfo info = (RmeClassifierInfo) depthContents.get(depth);
        // A top-level tag that is not a classifier has no parent, so it gets an empty classifier.
        if (depth == 0) { info.classifier = ""; return true; } //$NON-NLS-1$
        RmeClassifierInfo parentInfo = (RmeClassifierInfo) depthContents.get(depth-1);
        info.classifier = parentInfo.classifier;
        return true;
    }
    
    /**
     * Parses the file and stores the RME tags infos in the appropriate fields.
     */
    private static void findRmeTags() {
        depthContents = new ArrayList(10);
        classifierInfos = new ArrayList(10);
        elementInfos = new ArrayList(50);
        toolInfos = new ArrayList(50);
        try {
            int nLines = doc.getNumberOfLines();
            int depth = -1;
            for (int i=0; i<nLines; i++) {
                int offs = doc.getLineOffset(i);
                int length = doc.getLineLength(i);
                // Only a final empty line can have length 0, and it holds no tag.
                if (length == 0) continue;
                String s = doc.get(offs, length - (doc.getLineDelimiter(i) == null ? 0 : 1));
                // The checks are else-if, so a line holding both begin and end text counts only as
                // a begin. The level closes at a later line with only the end tag.
                if (s.indexOf(RME_BEGIN) > -1) {
                    depth++;
                    RmeClassifierInfo info = new RmeClassifierInfo();
                    info.rmeBegin = i;
                    info.depth = depth;
                    // add inserts rather than replaces, so the info for each open level always
                    // sits at its depth index. Entries from closed sibling blocks are pushed
                    // further back.
                    depthContents.add(depth, info);
                    RmeLine rmeLine = new RmeLine(s);
                    // The order sets precedence. addOther always returns true, so every begin tag
                    // gets a classifier, but it lands in a list only when matched.
                    @SuppressWarnings("unused")
					boolean stored = addClassifier(rmeLine, depth)
                              || addElement(rmeLine, depth)
                              || addTool(rmeLine, depth)
                              || addOther(rmeLine, depth);
                } else if (s.indexOf(RME_END) > -1) {
                    RmeClassifierInfo info = (RmeClassifierInfo) depthContents.get(depth);
                    info.rmeEnd = i;
                    depth--;
                } else if (s.indexOf(USR_BEGIN) > -1) {
                    // USR tags outside any RME block are ignored.
                    if (depth > -1) {
                        RmeClassifierInfo info = (RmeClassifierInfo) depthContents.get(depth);
                        info.usrBegin = i;
                    }
                } else if (s.indexOf(USR_END) > -1) {
                    if (depth > -1) {
                        RmeClassifierInfo info = (RmeClassifierInfo) depthContents.get(depth);
                        info.usrEnd = i;
                    }
                }
            }
        } catch (BadLocationException e) { }
    }

    /**
     * Fills the fields of this class with the information retrieved from the given file.
     * All information is taken from the programming source code file.
     * @param inFile IFile: the programming source code file.
     * @return boolean: Indicating whether every step was able to finish completely.
     */
    private static boolean getContents(IFile inFile) {
        // Files are compared by their toString. The same file is not reread, so edits made since
        // its last parse are not seen.
        if (file != null && inFile.toString().equals(file.toString())) return true;
        
        String s = ""; //$NON-NLS-1$
        // The stream is decoded with the platform default charset.
        try (Reader stream = new InputStreamReader(inFile.getContents())) {
            char[] con = new char[2048];
            for (;;) {
                int n = stream.read(con);
                // read returns -1 at the end of the stream, which ends the loop. A full buffer and
                // a partial one are appended the same way.
                if (n == 2048) {
                    s += new String(con);
                } else if (n > 0) {
                    s += new String(con, 0, n);
                } else {
                    break;
                }
            }
            // file is set before parsing. Any exception, from reading or parsing, resets it, so
            // the next call reads the file again.
            file = inFile;
            doc = new Document(s);
            findRmeTags();
            return true;
        } catch (Exception e) {
            file = null;
            return false;
        }
    }

    /**
     * Parses a programming source code file and extracts the information provided by <b>findRmeTags</b>.
     * @see #findRmeTags
     * @param file IFile: the file to be parsed
     * @return boolean: indicates whether there were no problems during parsing.
     */
    static boolean parse(IFile file) {
        if (file == null) {
            ERICFileParser.file = null;
            return false;
        }
        boolean success = getContents(file);
        if (!success) {
            // A failed read is retried once after one second. The result of that second try is
            // final.
            try { Thread.sleep(1000); } catch (InterruptedException e) { }
            success = getContents(file);
        }
        return success;
    }

    /**
     * Gets the position in a file for a requested line.
     * @param line The line number whose position is requested.
     * @return The position for the line in the underlying document.
     */
    static int getLinePos(int line) {
        // Line is counted from 1. Values of 0 or below give the first line's offset, and
        // out-of-range lines give 0.
        try { return doc.getLineOffset((line > 0) ? line - 1 : 0); }
          catch (BadLocationException e) { return 0; }
    }

    /**
     * Gets the line for a given position in a file.
     * @param pos The position whose line number is requested.
     * @return the line number for the requested positon.
     */
    static int getLineNumber(int pos) {
    	try { return doc.getLineOfOffset(pos); }
    	catch (BadLocationException e) { return 0; }
    }

    /**
     * Indicates whether the current file has no information about RME tags in it.
     * @return boolean: True means that the classifierInfos field is empty.
     */
    static boolean hasNoRmeTags() { return classifierInfos.isEmpty(); }
    
    /**
     * Tries to find an element description for the given parameters.
     * If a the requested element cannot be found, -1 is returned.
     * Normally, -1 means that no USER code block was found, but this can not be
     * distinguished from the situation where the requested element could not be found.
     *  
     * @param classifier The name of the classifier, where to look for the uml element.
     * @param kind The kind of the uml element.
     * @param element The name of the uml element.
     * @return The line of the begin of USER code block for this element. -1 if nothing is found.
     * @see #getLinePos
     */
    static int findElement(String classifier, String kind, String element) {
        int size = elementInfos.size();
        for (int i=0; i<size; i++) {
            RmeClassifierInfo info = (RmeClassifierInfo) elementInfos.get(i);
            if (info.classifier.equals(classifier)
             && info.kind.equals(kind)
             && info.element.equals(element))
            {                
                // usrBegin 0 is the unset default, so it is reported as -1.
                return ((info.usrBegin > 0) ? info.usrBegin : -1);
            }
        }
        return -1;
    }
    
    /**
     * Tries to find the tool description for the given tool element and classifier.
     * If a the requested element cannot be found, -1 is returned.
     * Normally, -1 means that no USER code block was found, but this can not be
     * distinguished from the situation where the requested element could not be found.
     * 
     * @param classifier The name of the classifier, where to look for the tool element.
     * @param element The name of the tool element.
     * @return The line of the begin of USER code block for this element. -1 if nothing is found.
     * @see #getLinePos
     */
    static int findTool(String classifier, String element) {
        int size = toolInfos.size();
        for (int i=0; i<size; i++) {
            RmeClassifierInfo info = (RmeClassifierInfo) toolInfos.get(i);
            if (info.classifier.equals(classifier) && info.element.equals(element)) {
                return ((info.usrBegin > 0) ? info.usrBegin : -1);
            }
        }
        return -1;
    }

    /**
     * Get the classifier name for a given position in a file.
     * @param currentPos Position whose classifier is requested.
     * @return the requested classifier name, or an empty String.
     */
    static String getClassifier(int currentPos) {
        int depth = -1;
        String element = ""; //$NON-NLS-1$
        int size = classifierInfos.size();
        for (int i=0; i<size; i++) {
            RmeClassifierInfo info = (RmeClassifierInfo) classifierInfos.get(i);
            // currentPos is compared with line indexes, so it must be a 0-based line such as
            // getLineNumber returns, not an offset.
            if (currentPos >= info.rmeBegin && currentPos <= info.rmeEnd) {
                // The deepest enclosing classifier wins. At equal depth the first one in the list
                // is kept.
                if (info.depth > depth) {
                    depth = info.depth;
                    element = info.classifier;
                }
            }
        }
        return element;
    }

    /**
     * Get the kind for a given position in a file.
     * @param currentPos Position whose classifier is requested.
     * @return the requested kind of element, or an empty String.
     */
    static String getKind(int currentPos) {
        int size = elementInfos.size();
        for (int i=0; i<size; i++) {
            RmeClassifierInfo info = (RmeClassifierInfo) elementInfos.get(i);
            // Returns the first element, in begin-line order, whose range covers the line.
            if (currentPos >= info.rmeBegin && currentPos <= info.rmeEnd) { return info.kind; }
        }
        return ""; //$NON-NLS-1$
    }
    
    /**
     * Get the element for a given position in a file.
     * @param currentPos Position whose classifier is requested.
     * @return the requested element, or an empty String.
     */
    static String getElement(int currentPos) {
        int size = elementInfos.size();
        for (int i=0; i<size; i++) {
            RmeClassifierInfo info = (RmeClassifierInfo) elementInfos.get(i);
            if (currentPos >= info.rmeBegin && currentPos <= info.rmeEnd) { return info.element; }
        }
        return ""; //$NON-NLS-1$
    }

}
