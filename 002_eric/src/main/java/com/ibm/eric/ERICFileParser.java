package com.ibm.eric;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

/**
 * Holds the parse results of one file at a time in static fields. Each parse replaces them, and
 * the lookup methods read whatever the last parse left.
 */
public class ERICFileParser {
    private static IFile file = null;	// File for which data was parsed
    private static IDocument doc = null; // IDocument of the selected file
    private static ArrayList depthContents = null; // List of classifier info objects for each tag depth
    private static ArrayList classifierInfos = null;   // List of classifier info objects for each RME classifier
    private static ArrayList elementInfos = null;      // List of element info objects for each RME element
    private static ArrayList toolInfos = null;         // List of tool info objects for each RME tool marker
    private static String RME_BEGIN = " {{{RME";  // Marks the start of an RME comment block
    private static String RME_END = " }}}RME";    // Marks the end of an RME comment block
    private static String USR_BEGIN = " {{{USR";  // Marks the start of a USR comment block
    private static String USR_END = " }}}USR";    // Marks the end of a USR comment block

    /** Object for passing RME comment block info */
    private static class RmeClassifierInfo {
        String classifier;  // String defining this element
        String kind;        // Element type (transition, enter, exit, etc.)
        String element;     // Value or name of the element
        int rmeBegin;       // Line where RME block starts
        int rmeEnd;         // Line where RME block ends
        int usrBegin;       // Line where USR block starts
        int usrEnd;         // Line where USR block ends
        int depth;          // Depth of current tag
    }
  
    /** Temporary object for holding data parsed from one line in the source */
    private static class RmeLine {
        ArrayList keyList = new ArrayList(5);
        ArrayList valList = new ArrayList(5);
        
        /**
         * Collects parallel key and value lists from text after the RME tag. Only keys followed by
         * space-quote are picked up. Example: " {{{RME classifier 'Light'" gives key "classifier"
         * and value "Light".
         */
        RmeLine(String line) {
            int startPos = line.indexOf(RME_BEGIN);
            if (startPos < 0) return;                        // return if no RME tag is found
            startPos += RME_BEGIN.length();                  // point startPos behind RME tag
            int index = 0;
            while (true) {
                // Skips the one character after the tag or after the previous closing quote.
                startPos++;                                  // read key=val pairs until end of tag
                int endPos = line.indexOf(" \'", startPos);  // find next space quote
                if (endPos < 0) break;                       // break if none left
                String key = line.substring(startPos, endPos);
                startPos = endPos + 2;
                endPos =  line.indexOf("\'", startPos);      // find closing quote for value
                String val = line.substring(startPos, endPos);
                startPos = endPos + 1;
                keyList.add(key);
                valList.add(val);
            }
            keyList.trimToSize();                            // room not needed anymore
            valList.trimToSize();                            // room not needed anymore
        }

        /**
         * Returns "" past the end, so callers can probe the second or third pair without checking
         * the size.
         */
        String getKey(int index) {
            if (index >= keyList.size()) return "";
            return (String)keyList.get(index);
        }

        String getVal(int index) {
            if (index >= valList.size()) return "";
            return (String)valList.get(index);
        }

        int getSize() {
            return valList.size();
        }
    }

    /**
     * Dump all info collected from the parsed file (for debugging only)
     */
    private static void dump() {
        int i, n;
        System.out.println("CLASSIFIER INFO:");
        n = classifierInfos.size();
        for (i=0; i<n; i++) {
            RmeClassifierInfo info = (RmeClassifierInfo)classifierInfos.get(i);
            System.out.println("info["+i+"]" + "d:("+info.depth+")" + "c:("+info.classifier+")" + "r:("+info.rmeBegin+"-"+info.rmeEnd+")");
        }

        System.out.println("ELEMENT INFO:");
        n = elementInfos.size();
        for (i=0; i<n; i++) {
            RmeClassifierInfo info = (RmeClassifierInfo)elementInfos.get(i);
            System.out.println("elem["+i+"]" + "c:("+info.classifier+")" + "k:("+info.kind+")" + "e:("+info.element+")" + "l:("+info.rmeBegin+"-"+info.rmeEnd+")" + "u:("+info.usrBegin+"-"+info.usrEnd+")");
        }

        System.out.println("TOOL INFO:");
        n = toolInfos.size();
        for (i=0; i<n; i++) {
            RmeClassifierInfo info = (RmeClassifierInfo)toolInfos.get(i);
            System.out.println("tool["+i+"]" + "c:("+info.classifier+")" + "e:("+info.element+")" + "l:("+info.rmeBegin+"-"+info.rmeEnd+")" + "u:("+info.usrBegin+"-"+info.usrEnd+")");
        }
    }
    
    /**
     * Adds a classifier marker.
     * 
     * <classifier 'clname'>
     * <component 'clname'>
     * 
     * @param rmeLine   the line
     * @param rmeDepth  the depth
     * @return true if correctly recognized
     */
    private static boolean addClassifier(RmeLine rmeLine, int rmeDepth) {
    	// Only lines with at most one pair qualify. The name is qualified with the enclosing
    	// classifier: ".." below a top-level one, "::" deeper. Example: parent "pkg" at depth 1
    	// gives "pkg..Light", and then a child at depth 2 gives "pkg..Light::Inner".
    	RmeClassifierInfo info, prev;
        if (rmeLine.getSize() > 1) return false;	// no classifier marker
        String key = rmeLine.getKey(0);
        if (!key.equals("classifier") && !key.equals("component")) return false;
        String val = rmeLine.getVal(0);
      	info = (RmeClassifierInfo)depthContents.get(rmeDepth);
        if (rmeDepth > 0) {	// not toplevel
            prev = (RmeClassifierInfo)depthContents.get(rmeDepth-1);
            val =  prev.classifier + ((rmeDepth==1) ? ".." : "::") + val;
        }
        info.classifier = val;
        classifierInfos.add(info);
        return true;
    }

    /**
     * Return whether or not key represents an element.
     * 
     * @param key   key contains element type e.g. transition, enter etc.
     * @return      true if key contains element type
     */
    static boolean isElement(String key) {
        return key.equals("transition") || key.equals("enter") || key.equals("exit")
            || key.equals("choicePoint") || key.equals("operation");
    }
    
    /**
     * Add an element marker.
     * 
     * <transition 'eventQueued'> Idle --> InCall
     * <transition 'eventQueued' components='example.light.Light' classifiers='example.light.LightControl'> 
     * <transition 'eventQueued' components='example.light.LightControl' classifiers='example.light.LightControl::*'> Zero --> LessThanHigh
     * <choicePoint 'Running' classifiers='example.light.LightControl::*'> SwitchLightOn
     * <enter 'state2' classifiers='example.light.LightControl::*'>
     * <exit 'state1' components='Unspecified' classifiers='example.light.LightControl'>
     * 
     * In both short an long format, the first two tags may be present, in any order. If present,
     * the first tag shall be interpreted as a marker and the second as a classifier.
     * All additional tags are ignored.
     * 
     * @param rmeLine   the line
     * @param rmeDepth  the depth
     * @return true if correctly recognized
     */
    private static boolean addElement(RmeLine rmeLine, int rmeDepth) {
    	// The element key may be in the first or the second pair. The classifier is inherited from
    	// the enclosing tag, so an enclosing tag (depth of at least 1) is expected.
    	RmeClassifierInfo info, prev;
        String key = rmeLine.getKey(0);
        String val = rmeLine.getVal(0);
        if (!isElement(key)) {
        	key = rmeLine.getKey(1);
        	val = rmeLine.getVal(1);
        }
        if (!isElement(key)) return false;	// no element marker
      	info = (RmeClassifierInfo)depthContents.get(rmeDepth);
      	prev = (RmeClassifierInfo)depthContents.get(rmeDepth-1);
        info.kind = key;
        info.element = val;
        info.classifier = prev.classifier;
        elementInfos.add(info);
        return true;
    }
    
    /**
     * Add a tool marker.
     * 
     * <tool 'eta_js'>
     * <tool 'Warnings_js' classifier='example.light.LightControl'>
     * 
     * @param rmeLine   the line
     * @param rmeDepth  the depth
     * @return true if correctly recognized
     */
    private static boolean addTool(RmeLine rmeLine, int rmeDepth) {
    	// In the first form the element comes from the second pair's value. In the other form the
    	// first value is the classifier, the second key must be "tool" and the third value is the
    	// element.
    	RmeClassifierInfo info, prev;
    	String valClassifier = "";
    	String valProp = "";
        String keyTool = rmeLine.getKey(0);
        if (keyTool.equals("tool")) {
        	valProp = rmeLine.getVal(1);
        }
        else {
        	valClassifier = rmeLine.getVal(0);
        	keyTool = rmeLine.getKey(1);
        	valProp = rmeLine.getVal(2);
        }
        if (!keyTool.equals("tool")) return false;	// no tool marker
      	info = (RmeClassifierInfo)depthContents.get(rmeDepth);
      	prev = (RmeClassifierInfo)depthContents.get(rmeDepth-1);
        info.kind = "";
        info.element = valProp;
    	if (valClassifier.equals("")) {
    		info.classifier = prev.classifier;
    	}
    	else {
    		RmeClassifierInfo rootInfo = (RmeClassifierInfo)depthContents.get(0);	// depth of top
    		// A classifier given under the root is rewritten to the root form. Example: root "pkg"
    		// and "pkg::Ctrl" give "pkg..Ctrl".
    		if (valClassifier.startsWith(rootInfo.classifier + "::")) {
    			int rootLength = rootInfo.classifier.length();
    			info.classifier =  rootInfo.classifier + ".." + valClassifier.substring(rootLength+2);	// root classifier
    		}
    		else {
    			info.classifier =  prev.classifier + ((rmeDepth==1) ? ".." : "::") + valClassifier;	// previous classifier
    		}
    	}
        toolInfos.add(info);
        return true;
    }
        
    /**
     * Add other unknown marker
     * 
     * @param rmeLine  the line to handle
     * @param rmeDepth nested depth
     * @return true if always correctly recognized
     */
    private static boolean addOther(RmeLine rmeLine, int rmeDepth) {
    	RmeClassifierInfo info, prev;
      	info = (RmeClassifierInfo)depthContents.get(rmeDepth);
        if (rmeDepth == 0) { info.classifier = ""; return true; }	// toplevel: no parent
      	prev = (RmeClassifierInfo)depthContents.get(rmeDepth-1);
        info.classifier = prev.classifier;
        return true;
    }

    /**
     * Searches for RME tags in doc. Populates the classifierInfos, elementInfos and toolInfos buffers.
     */
    
    private static void findRmeTags() {
        // Info objects are shared between depthContents and the result lists. End and USR lines
        // found later therefore update entries already in those lists.
        RmeLine rmeLine;                 // Parsed data of current RME line
        RmeClassifierInfo info;          // Input/output variable
        int nrOfLines;                   // Number of lines in the input doc
        int i, offset, length;           // Misc
        String line;                     // Current line
        int rmeDepth = -1;               // Nesting depth of Rme tags
        boolean stored;

        depthContents = new ArrayList(10);
        classifierInfos = new ArrayList(10);
        elementInfos = new ArrayList(50);
        toolInfos = new ArrayList(50);
        try {
            nrOfLines = doc.getNumberOfLines();
            for (i=0; i<nrOfLines; i++) {
                offset = doc.getLineOffset(i);
                length = doc.getLineLength(i);
                if (length == 0) continue;      // no need to scan an empty line
                line = doc.get(offset, length - (doc.getLineDelimiter(i) == null ? 0 : 1)); // drops the last character of a line delimiter
                // A line holding both a begin and an end marker counts only as a begin.
                if (line.indexOf(RME_BEGIN) > -1) {
                    ++rmeDepth;            
                    // Closing tag may be elsewhere but depth will be unique nethertheless
                    // So use it to administrate start of RME block and collected (partial) classifier info
                    info = new RmeClassifierInfo();
                    info.rmeBegin = i;
                    info.depth = rmeDepth;
                    // Inserting at rmeDepth keeps indexes 0..rmeDepth as the chain of currently
                    // open tags. Entries from closed tags are pushed to higher indexes.
                    depthContents.add(rmeDepth, info);
                    rmeLine = new RmeLine(line);
                    // Short-circuits at the first match, so each tag lands in at most one result
                    // list.
                    stored = (  addClassifier(rmeLine, rmeDepth)
                 		    || addElement(rmeLine, rmeDepth)
                 		    || addTool(rmeLine, rmeDepth)
                 		    || addOther(rmeLine, rmeDepth)
                    );
                    
                } else if (line.indexOf(RME_END) > -1) {
                    info = (RmeClassifierInfo)depthContents.get(rmeDepth);
                    info.rmeEnd = i;
                    --rmeDepth;
                } else if (line.indexOf(USR_BEGIN) > -1) {
                    // USR markers go to the innermost open tag. Outside any tag they are ignored.
                    if (rmeDepth > -1) { // not starting with close tag
                        info = (RmeClassifierInfo)depthContents.get(rmeDepth);
                        info.usrBegin = i;
                    }
                } else if (line.indexOf(USR_END) > -1) {
                    if (rmeDepth > -1) { // not starting with close tag
                        info = (RmeClassifierInfo)depthContents.get(rmeDepth);
                        info.usrEnd = i;
                    }
                }
            }
        } catch (BadLocationException e) {
        }
    }

    /**
     * Store the contents of the selected file in a String 
     * 
     * @param aFile the current file
     * @return      true if successful
     */
    private static boolean getContents(IFile aFile) {
        // Results are cached by path. A second call for the same file does not reread it.
        if ((file != null) && (aFile.toString().equals(file.toString()))) return true;
        
        char[] buffer = new char[2048];
        String contents = "";
        try (Reader inputStream = new InputStreamReader(aFile.getContents())) {
            int bufferSize = 2048;
            int res;
            while(true) {
                res = inputStream.read(buffer);
                // A full read uses the whole buffer. A partial read uses only the characters
                // returned.
                if (res == bufferSize) {
                    contents += new String(buffer);
                } else if (res > 0) {
                    contents += new String(buffer, 0, res);
                } else {
                	break;
                }
            }
            // The file is set before scanning. If anything fails, the catch clears it again so the
            // next call rereads.
            file = aFile;
            doc = new Document(contents);
            findRmeTags();
            return true;
        } catch(Exception e) {
            file = null;
            return false;
        }
    }
    
    /**
     * Fill classifierInfos, elementInfos and toolInfos buffers with RME info of current file.
     * Public interface to this static class.
     * 
     * @param aFile a IFile instance
     * @return      true if the file was parsed successfully
     */
    static boolean parse(IFile aFile) {
        boolean result;
        
        // A null file clears the cache so the next parse rereads.
        if (aFile == null) {
            file = null;
            return false;
        }

        result = getContents(aFile);
        if (!result) {
            // Retry once after a short pause
            try {
                Thread.sleep(1000);
            } catch(InterruptedException e) {
            }
            result = getContents(aFile);
        }
        return result;
    }
    
    /**
     * The file position of the given lineNr
     * 
     * @param lineNr    line number (1,2,3,...)
     * @return          position of first char of line (0 if error)
     */
    static int getLinePos(int lineNr) {
        try {
            return doc.getLineOffset(lineNr > 0 ? lineNr - 1 : 0);
        } catch (BadLocationException e) {
            return 0;
        }
    }

    /**
     * Calculates line number (0,1,2,...) in file of character at pos.
     * 
     * @param pos   character offset
     * @return      line number of character at pos
     */
    static int getLineNumber(int pos) {
        try {
            return doc.getLineOfOffset(pos);
        } catch (BadLocationException e) {
            return 0;
        }
    }

    /**
     * Checks if current selected file has no RME tags
     * 
     * @return true if current file has no RME tags
     */
    static boolean hasNoRmeTags() {
        // Only classifier and component markers count. Element and tool markers alone still report
        // no tags.
        return (classifierInfos.isEmpty());
    }

    /**
     * Search elementInfos for an element with given classifier, kind and element.
     * 
     * @param classifier
     * @param kind
     * @param element
     * @return line of the USR block start, or -1 if not found
     */
    static int findElement(String classifier, String kind, String element) {
        RmeClassifierInfo info;
        int n, i;

        n = elementInfos.size();
        for (i=0; i<n; i++) { // search all element info
            info = (RmeClassifierInfo)elementInfos.get(i);
            if (info.classifier.equals(classifier) && info.kind.equals(kind) && info.element.equals(element)) {
               return info.usrBegin > 0 ? info.usrBegin : -1;
            }
        }
        return -1;
    }

    /**
     * Search toolInfos for a tool with given classifier and element
     * 
     * @param classifier
     * @param element
     * @return line of the USR block start, or -1 if not found
     */
    static int findTool(String classifier, String element) {
        RmeClassifierInfo info;
        int n, i;

        n = toolInfos.size();
        for (i=0; i<n; i++) {
            info = (RmeClassifierInfo)toolInfos.get(i);
            if (info.classifier.equals(classifier) && info.element.equals(element)) {
               return info.usrBegin > 0 ? info.usrBegin : -1;
            }
        }
        return -1;
    }

    /**
     * Finds the classifier name of the line containing the cursor.
     * 
     * @param lineNumber line number (0,1,2,...)
     * @return the classifier name
     */
    static String getClassifier(int lineNumber) {
        RmeClassifierInfo info;
        int n, i;
        int maxDepth = -1;
        String retVal = "";

        n = classifierInfos.size();
        for (i=0; i<n; i++) { // get classifier info with the highest depth
            info = (RmeClassifierInfo)classifierInfos.get(i);
            if ((lineNumber >= info.rmeBegin)
             && (lineNumber <= info.rmeEnd)
             && (info.depth > maxDepth)
            ) {
                maxDepth = info.depth;
                retVal = info.classifier;
            }
        }
        return retVal;
    }

    /**
     * Finds the kind of the element containing the cursor.
     * 
     * @param lineNumber line number (0,1,2,...)
     * @return the kind (transition, enter, etc.)
     */
    static String getKind(int lineNumber) {
        RmeClassifierInfo info;
        int n, i;

        n = elementInfos.size();
        // Elements are listed in opening order, so the first one whose range covers the line is
        // returned.
        for (i=0; i<n; i++) { // search element info table for current element
            info = (RmeClassifierInfo)elementInfos.get(i);
            if ((lineNumber >= info.rmeBegin) && (lineNumber <= info.rmeEnd)) return info.kind;
        }
        return "";
    }

    /**
     * Finds the name of the element containing the cursor.
     * 
     * @param lineNumber line number (0,1,2,...)
     * @return the element name
     */
    static String getElement(int lineNumber) {
        RmeClassifierInfo info;
        int n, i;

        n = elementInfos.size();
        // Same search as getKind, so kind and element come from the same entry.
        for (i=0; i<n; i++) { // search element info table for current element
            info = (RmeClassifierInfo)elementInfos.get(i);
            if ((lineNumber >= info.rmeBegin) && (lineNumber <= info.rmeEnd)) return info.element;
        }
        return "";
    }
}
