/*
 * Stand-in for the receiver box, a device that is not here. Started with its address and name
 * (stubs/lan java -cp ... receiver.ReceiverBox 10.77.0.1 NAME), it:
 * - answers each SearchDevice request on 224.0.1.2:50000 with a SearchDeviceAck, sent again every
 *   500 ms for 3 s;
 * - registers NAME as an _eshow._tcp.local. service on port 35000 (mDNS);
 * - takes the control link on TCP 35000 (three big-endian ints a message: id or what, arg1, arg2),
 *   prints each command, answers command 19 with message 4097 (its RTP port) and then 8194, and
 *   sends each line typed on standard input ("what [arg1]") as a message;
 * - prints a line for each RTP packet it receives on that port.
 */
package receiver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ReceiverBox {

    public static final int CONTROL_PORT = 35000;
    private static final String GROUP = "224.0.1.2";
    private static final int SEARCH_PORT = 50000;

    private final String address;
    private final String name;
    private MulticastSocket searchSocket;
    private ServerSocket controlSocket;
    private DatagramSocket rtpSocket;
    private OutputStream link;
    private JmDNS jmdns;

    public ReceiverBox(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public static void main(String[] args) throws Exception {
        ReceiverBox box = new ReceiverBox(args[0], args[1]);
        box.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            try {
                box.send(Integer.parseInt(words[0]), words.length > 1 ? Integer.parseInt(words[1]) : 0);
            } catch (NumberFormatException e) {
                box.print("type: what [arg1]");
            }
        }
    }

    /** Opens every socket and returns once the mDNS service is announced. */
    public void start() throws IOException {
        InetAddress host = InetAddress.getByName(address);
        rtpSocket = new DatagramSocket(0, host);
        controlSocket = new ServerSocket();
        controlSocket.setReuseAddress(true);
        controlSocket.bind(new InetSocketAddress(host, CONTROL_PORT));
        searchSocket = new MulticastSocket(SEARCH_PORT);
        searchSocket.joinGroup(InetAddress.getByName(GROUP));
        daemon(this::answerSearches);
        daemon(this::serveLinks);
        daemon(this::printRtp);
        jmdns = JmDNS.create(host);
        jmdns.registerService(ServiceInfo.create("_eshow._tcp.local.", name, CONTROL_PORT, ""));
        print("receiver " + name + " at " + address + ", RTP port " + rtpSocket.getLocalPort());
    }

    public int getRtpPort() {
        return rtpSocket.getLocalPort();
    }

    /** Sends a message to the app on the control link. */
    public synchronized void send(int what, int arg1) {
        if (link == null) {
            print("no control link: " + what + " not sent");
            return;
        }
        try {
            link.write(ByteBuffer.allocate(12).putInt(what).putInt(arg1).putInt(0).array());
            print("sent " + what + " " + arg1);
        } catch (IOException e) {
            print("control link lost: " + what + " not sent");
        }
    }

    /** Each line this receiver reports. */
    protected void print(String line) {
        System.out.println(line);
    }

    private void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void answerSearches() {
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                searchSocket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // Replies, this receiver's own among them, come back on the same group and port.
            if (request.matches("(?s).*\"MsgName\"\\s*:\\s*\"SearchDevice\".*")) {
                print("search request");
                daemon(this::acknowledge);
            }
        }
    }

    private void acknowledge() {
        byte[] ack = ("{\"MsgName\":\"SearchDeviceAck\",\"Wifi_SSID\":\"" + name + "\",\"Wired_IpAddr\":\""
                + address + "\"}").getBytes(StandardCharsets.UTF_8);
        try {
            InetAddress group = InetAddress.getByName(GROUP);
            for (int i = 0; i <= 6; i++) {
                searchSocket.send(new DatagramPacket(ack, ack.length, group, SEARCH_PORT));
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            print("search ack failed: " + e);
        }
    }

    private void serveLinks() {
        while (true) {
            try (Socket socket = controlSocket.accept()) {
                synchronized (this) {
                    link = socket.getOutputStream();
                }
                print("control link from " + socket.getInetAddress().getHostAddress());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int id = in.readInt();
                    int arg1 = in.readInt();
                    int arg2 = in.readInt();
                    print("command " + id + " " + arg1 + " " + arg2);
                    if (id == 19) {
                        send(4097, getRtpPort());
                        send(8194, 0);
                    }
                }
            } catch (IOException e) {
                if (controlSocket.isClosed()) {
                    return;
                }
                print("control link closed");
            }
        }
    }

    private void printRtp() {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                rtpSocket.receive(packet);
            } catch (IOException e) {
                return;
            }
            int sequence = (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;
            int marker = (buffer[1] >> 7) & 1;
            int type = buffer[12] & 0x1F;
            String nal = type == 28
                    ? "FU-A type " + (buffer[13] & 0x1F) + " start " + ((buffer[13] >> 7) & 1) + " end " + ((buffer[13] >> 6) & 1)
                    : "NAL type " + type;
            print("rtp seq " + sequence + " marker " + marker + " size " + packet.getLength() + " " + nal);
        }
    }
}
