// Stand-in for the PC screen receiver, which is not part of this project.
// Run: java stubs/CastReceiver.java NAME PORT OUTFILE
// It answers the app's UDP probe on port 10024 with its name, TCP port and state ("1" while a
// session is connected), takes one cast session at a time on PORT and appends the H.264 stream to
// OUTFILE. The line "stop" on its input ends the session, as the receiver's own stop does.

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class CastReceiver {

    private static volatile Socket session;

    public static void main(String[] args) throws Exception {
        String name = args[0];
        int port = Integer.parseInt(args[1]);
        String outFile = args[2];
        DatagramSocket probes = new DatagramSocket(10024);
        ServerSocket server = new ServerSocket(port);

        Thread answer = new Thread(() -> {
            byte[] buffer = new byte[256];
            while (true) {
                try {
                    DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                    probes.receive(probe);
                    byte[] reply = ("{\"sink_name\":\"" + name + "\",\"sink_port\":\"" + port
                            + "\",\"sink_state\":\"" + (session != null ? 1 : 0) + "\"}").getBytes(StandardCharsets.UTF_8);
                    probes.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                } catch (IOException e) {
                    System.out.println("probe: " + e);
                }
            }
        });
        answer.setDaemon(true);
        answer.start();

        Thread input = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    Socket current = session;
                    if (line.trim().equals("stop") && current != null) {
                        // End of stream tells the app that the session is over.
                        current.shutdownOutput();
                    }
                }
            } catch (IOException e) {
                System.out.println("input: " + e);
            }
        });
        input.setDaemon(true);
        input.start();

        System.out.println("receiver " + name + " on udp 10024, tcp " + port);
        while (true) {
            Socket socket = server.accept();
            if (session != null) {
                System.out.println("busy, refused " + socket.getRemoteSocketAddress());
                socket.close();
                continue;
            }
            session = socket;
            new Thread(() -> receive(socket, outFile)).start();
        }
    }

    private static void receive(Socket socket, String outFile) {
        System.out.println("session from " + socket.getRemoteSocketAddress());
        long total = 0;
        long printed = 0;
        try (InputStream in = socket.getInputStream(); OutputStream out = new FileOutputStream(outFile, true)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                total += n;
                if (System.currentTimeMillis() - printed > 1000) {
                    printed = System.currentTimeMillis();
                    System.out.println(total + " bytes");
                }
            }
        } catch (IOException e) {
            System.out.println("session: " + e);
        }
        try {
            socket.close();
        } catch (IOException e) {
            System.out.println("close: " + e);
        }
        session = null;
        System.out.println("session ended, " + total + " bytes");
    }
}
