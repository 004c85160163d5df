/*
 * Plays a SIP registrar and phone on loopback UDP for the tests. A daemon thread hands each
 * datagram to handle, which ACKs 2xx answers to this peer's own INVITE, drops other responses,
 * records every request and replies by method. REGISTER gets a 401 until its digest matches one
 * built from the current password. INVITE gets 180 and, unless answer is 0, the final answer at
 * once; the INVITE and its sender are kept for answer(int) and CANCEL. Tests change password,
 * userAgent and answer from their own thread, so those fields are volatile.
 */
package com.alnetec;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tests' far end on 127.0.0.1: a registrar with digest authentication and a phone that rings
 * and answers as told, speaking SIP over UDP with a plain socket. It keeps every request it gets.
 */
public class SipPeer implements Closeable {

    final DatagramSocket socket;
    final int port;
    /**
     * The reader thread adds and the test thread reads, so iteration must hold the list's lock, as
     * received does.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    volatile String password = "secret";
    volatile String userAgent = "Alnetec/peer";
    /** The final answer to an INVITE after the 180: 200, an error code, or 0 to keep ringing. */
    volatile int answer = 200;
    /**
     * Only the last INVITE is kept; a second one replaces it, so only one call at a time can be
     * answered or cancelled.
     */
    private volatile String ringing;
    private volatile SocketAddress ringingFrom;

    public SipPeer() throws Exception {
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        port = socket.getLocalPort();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[65536];
                // close() makes receive throw; the catch swallows that and this check ends the
                // loop. Failures inside handle are swallowed the same way, so one odd message does
                // not stop the reader.
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), packet.getSocketAddress());
                    } catch (Exception e) {
                        // closed
                    }
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Matches the method at the start and the text anywhere, in headers or body: ("INFO",
     * "Signal=5") finds an INFO whose body holds Signal=5, and empty text matches any request of
     * that method.
     */
    public boolean received(String method, String text) {
        synchronized (requests) {
            for (String request : requests) if (request.startsWith(method) && request.contains(text)) return true;
        }
        return false;
    }

    private void handle(String message, SocketAddress from) throws Exception {
        if (message.startsWith("SIP/2.0 2") && header(message, "CSeq").endsWith("INVITE")) {
            // our call was answered: ACK it
            String contact = header(message, "Contact").replaceAll(".*<|>.*", "");
            // CSeq 1 ACK pairs with the CSeq 1 INVITE that invite() sends; the ACK goes to the
            // address the 200 came from.
            send("ACK " + contact + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + System.nanoTime()
                    + "\r\nFrom: " + header(message, "From") + "\r\nTo: " + header(message, "To") + "\r\nCall-ID: " + header(message, "Call-ID")
                    + "\r\nCSeq: 1 ACK\r\nMax-Forwards: 70\r\n", "", from);
            return;
        }
        if (message.startsWith("SIP/2.0")) return;
        requests.add(message);
        String method = message.substring(0, message.indexOf(' '));
        if (method.equals("REGISTER")) {
            String authorization = header(message, "Authorization");
            // The digest uses the username, nonce and uri from this header itself, with realm peer
            // and no qop, since the 401 offers none.
            if (authorization != null && authorization.contains("response=\"" + digest(authorization) + "\"")) {
                respond(message, "200 OK", "Contact: " + header(message, "Contact") + ";expires=600\r\n", "", from);
            } else {
                respond(message, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"peer\", nonce=\"" + System.nanoTime() + "\"\r\n", "", from);
            }
        } else if (method.equals("INVITE")) {
            respond(message, "180 Ringing", "", "", from);
            ringing = message;
            ringingFrom = from;
            if (answer != 0) answer(answer);
        } else if (method.equals("CANCEL")) {
            respond(message, "200 OK", "", "", from);
            respond(ringing, "487 Request Terminated", "", "", from);
        } else if (!method.equals("ACK")) {
            respond(message, "200 OK", "", "", from);
        }
    }

    /**
     * Gives the ringing INVITE its final answer.
     */
    public void answer(int code) throws Exception {
        String sdp = code == 200 ? "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=peer\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 9000 RTP/AVP 96\r\n"
                + "a=rtpmap:96 opus/48000\r\n" : "";
        // Any other code gets the phrase Failed, e.g. 488 Failed. Only a 200 adds a Contact and
        // SDP, so the app's ACK and BYE have a target.
        respond(ringing, code + (code == 200 ? " OK" : " Failed"), code == 200 ? "Contact: <sip:peer@127.0.0.1:" + port + ">\r\n"
                + "Content-Type: application/sdp\r\n" : "", sdp, ringingFrom);
    }

    /**
     * Calls the app from sip:bob@127.0.0.1:port with Bob as display name, offering OPUS.
     */
    public void invite(int appPort) throws Exception {
        String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=peer\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 9000 RTP/AVP 96\r\na=rtpmap:96 opus/48000\r\n";
        send("INVITE sip:app@127.0.0.1:" + appPort + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + System.nanoTime()
                        + "\r\nFrom: \"Bob\" <sip:bob@127.0.0.1:" + port + ">;tag=peer\r\nTo: <sip:app@127.0.0.1:" + appPort + ">\r\nCall-ID: "
                        + System.nanoTime() + "@peer\r\nCSeq: 1 INVITE\r\nMax-Forwards: 70\r\nContact: <sip:bob@127.0.0.1:" + port
                        + ">\r\nContent-Type: application/sdp\r\n", sdp,
                new java.net.InetSocketAddress("127.0.0.1", appPort));
    }

    private void respond(String request, String status, String extra, String body, SocketAddress to) throws Exception {
        StringBuilder response = new StringBuilder("SIP/2.0 " + status + "\r\n");
        for (String line : request.split("\r\n")) if (line.startsWith("Via:")) response.append(line).append("\r\n");
        String toHeader = header(request, "To");
        // The fixed tag peer is added only when To has none, so the 180 and the final answer share
        // one tag and one dialog. extra must end in CRLF.
        response.append("From: ").append(header(request, "From")).append("\r\nTo: ").append(toHeader)
                .append(toHeader.contains(";tag=") ? "" : ";tag=peer").append("\r\nCall-ID: ").append(header(request, "Call-ID"))
                .append("\r\nCSeq: ").append(header(request, "CSeq")).append("\r\n").append(extra);
        send(response.toString(), body, to);
    }

    private void send(String head, String body, SocketAddress to) throws Exception {
        // Content-Length counts chars, which equal UTF-8 bytes here only because every body built
        // in this class is ASCII.
        byte[] bytes = (head + "User-Agent: " + userAgent + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                .getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    private static String header(String message, String name) {
        // Takes the first line that starts with the name and a colon, leaving out the trailing CR.
        // Absent headers give null, and compact names such as v for Via are not found.
        Matcher m = Pattern.compile("(?m)^" + name + ":\\s*(.*?)\r?$").matcher(message);
        return m.find() ? m.group(1) : null;
    }

    private String digest(String authorization) throws Exception {
        // HA1 = md5(username:peer:password), HA2 = md5(REGISTER:uri), response =
        // md5(HA1:nonce:HA2), the form without qop.
        return md5(md5(field(authorization, "username") + ":peer:" + password) + ":" + field(authorization, "nonce") + ":"
                + md5("REGISTER:" + field(authorization, "uri")));
    }

    private static String field(String header, String name) {
        Matcher m = Pattern.compile(name + "=\"?([^\",]*)").matcher(header);
        return m.find() ? m.group(1) : "";
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Override
    public void close() {
        socket.close();
    }
}
