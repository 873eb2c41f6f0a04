// Stand-in for IBM Rational Rose RealTime at the other end of ERIC's socket (a single-file program).
//   java stubs/RoseRT.java [HOST] PORT    connect to ERIC listening on PORT (ERIC's Listen mode)
//   java stubs/RoseRT.java listen PORT    listen on PORT until ERIC connects (ERIC's Connect mode)
// It reads one command a line on standard input, sends it in ERIC's wire format and prints every
// line it receives:
//   model COMPONENT OUTPUTDIR CODEGENDIR LANGUAGE MAKECMD
//   refresh
//   edit CLASSIFIER LANGUAGE KIND ELEMENT OFFSET
// Fields are split on blanks; a field in double quotes may hold blanks or be empty ("").
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoseRT {
    static final Map<String, String[]> TAGS = Map.of(
            "model", new String[] {"component", "outputDir", "codeGenDir", "language", "makeCmd"},
            "refresh", new String[] {},
            "edit", new String[] {"classifier", "language", "kind", "element", "offset"});

    public static void main(String[] args) throws Exception {
        Socket socket;
        if (args[0].equals("listen")) {
            try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]))) {
                System.out.println("RoseRT: listening on port " + args[1]);
                socket = server.accept();
            }
        } else {
            String host = args.length > 1 ? args[0] : "localhost";
            socket = new Socket(host, Integer.parseInt(args[args.length - 1]));
        }
        System.out.println("RoseRT: connected to " + socket.getInetAddress().getHostName());
        Thread receiver = new Thread(() -> receive(socket));
        receiver.setDaemon(true);
        receiver.start();

        OutputStream out = socket.getOutputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            List<String> fields = split(line);
            if (fields.isEmpty()) {
                continue;
            }
            String[] tags = TAGS.get(fields.get(0));
            if (tags == null || tags.length != fields.size() - 1) {
                System.out.println("RoseRT: commands: model COMPONENT OUTPUTDIR CODEGENDIR LANGUAGE MAKECMD,"
                        + " refresh, edit CLASSIFIER LANGUAGE KIND ELEMENT OFFSET");
                continue;
            }
            out.write((encode(fields, tags) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        socket.close();
    }

    /** The command name, then tag and value: a string as its length and its characters, OFFSET as a number. */
    static String encode(List<String> fields, String[] tags) {
        StringBuilder line = new StringBuilder(fields.get(0));
        for (int i = 0; i < tags.length; i++) {
            String value = fields.get(i + 1);
            line.append(' ').append(tags[i]).append(' ');
            if (tags[i].equals("offset")) {
                line.append(Long.parseLong(value));
                continue;
            }
            line.append(value.length()).append(' ');
            for (char c : value.toCharArray()) {
                if (c == '\r' || c == '\n' || c == '\\') {
                    line.append('\\');
                }
                line.append(c);
            }
        }
        return line.toString();
    }

    static List<String> split(String line) {
        List<String> fields = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            if (line.charAt(i) == ' ' || line.charAt(i) == '\t') {
                i++;
            } else if (line.charAt(i) == '"') {
                int end = line.indexOf('"', i + 1);
                end = end < 0 ? line.length() : end;
                fields.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = i;
                while (end < line.length() && line.charAt(end) != ' ' && line.charAt(end) != '\t') {
                    end++;
                }
                fields.add(line.substring(i, end));
                i = end;
            }
        }
        return fields;
    }

    /** Prints each line ERIC sends (CR LF ends a line; a backslash takes the next character as it is). */
    static void receive(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            StringBuilder line = new StringBuilder();
            boolean escaped = false;
            for (int c; (c = in.read()) >= 0;) {
                if (escaped || (c != '\\' && c != '\r' && c != '\n')) {
                    line.append((char) c);
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (line.length() > 0) {
                    System.out.println(line);
                    line.setLength(0);
                }
            }
        } catch (Exception e) {
            // the socket was closed
        }
        System.out.println("RoseRT: ERIC closed the connection");
        System.exit(0);
    }
}
