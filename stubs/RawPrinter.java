/*
 * Stand-in for a raw ESC/POS receipt printer on TCP (as on port 9100), for runs and tests on this
 * machine: it accepts connections on the loopback address, appends each one's bytes to FILE and
 * prints how many it got. Run: java stubs/RawPrinter.java PORT FILE
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class RawPrinter {
    public static void main(String[] args) throws Exception {
        ServerSocket server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Raw printer stand-in on 127.0.0.1:" + server.getLocalPort() + ", writing to " + args[1]);
        Thread.currentThread().join();
    }

    /** Accepts connections on a background thread until the returned socket is closed; port 0 takes a free one. */
    public static ServerSocket start(int port, Path file) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accepter = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    byte[] data = socket.getInputStream().readAllBytes();
                    Files.write(file, data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    System.out.println("Received " + data.length + " bytes");
                } catch (IOException e) {
                    if (!server.isClosed()) System.err.println("Connection failed: " + e.getMessage());
                }
            }
        });
        accepter.setDaemon(true);
        accepter.start();
        return server;
    }
}
