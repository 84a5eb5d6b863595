// Stand-in for AWS IoT Core (an MQTT broker) and Cognito (sign-in), on this machine only, for the
// tests and the example: a moquette broker behind a small TLS front on 127.0.0.1:443. Requests for
// cognito-identity.* get Cognito's two answers with fixed test credentials; any other host is the
// IoT endpoint, whose websocket request goes on to moquette. stubs/aws/hosts, given as
// -Djdk.net.hosts.file, points the endpoint's names at 127.0.0.1; stubs/aws/standin.p12 is the
// front's self-signed key and, as -Djavax.net.ssl.trustStore, what the SDK trusts.
package com.galreto.stubs;

import io.moquette.BrokerConstants;
import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AwsIotCoreStandIn implements AutoCloseable {
    public static final String ENDPOINT = "local-ats.iot.us-east-1.amazonaws.com";
    public static final String IDENTITY_POOL_ID = "us-east-1:00000000-0000-0000-0000-000000000000";
    private static final String IDENTITY_ID = "us-east-1:11111111-1111-1111-1111-111111111111";
    private static final char[] PASSWORD = "standin".toCharArray();

    private final Server broker = new Server();
    private final Set<String> subscribedTopics = ConcurrentHashMap.newKeySet();
    private final ServerSocket front;
    private final int websocketPort = freePort();
    private final MqttClient gameServer;

    public AwsIotCoreStandIn() throws Exception {
        int mqttPort = freePort();
        Properties config = new Properties();
        config.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        config.setProperty(BrokerConstants.PORT_PROPERTY_NAME, Integer.toString(mqttPort));
        config.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, Integer.toString(websocketPort));
        config.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        config.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        config.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
        config.setProperty(BrokerConstants.NETTY_EPOLL_PROPERTY_NAME, "false");
        broker.startServer(new MemoryConfig(config), List.of(new AbstractInterceptHandler() {
            @Override public String getID() { return "subscriptions"; }
            @Override public Class<?>[] getInterceptedMessageTypes() {
                return new Class<?>[] {InterceptSubscribeMessage.class, InterceptUnsubscribeMessage.class};
            }
            @Override public void onSubscribe(InterceptSubscribeMessage message) { subscribedTopics.add(message.getTopicFilter()); }
            @Override public void onUnsubscribe(InterceptUnsubscribeMessage message) { subscribedTopics.remove(message.getTopicFilter()); }
            @Override public void onSessionLoopError(Throwable error) { }
        }));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/aws/standin.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        front = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        start(this::accept);

        gameServer = new MqttClient("tcp://127.0.0.1:" + mqttPort, "game-server", new MemoryPersistence());
        gameServer.connect();
    }

    /** Publishes a message on a topic through the broker, as the game's server does. */
    public void publish(String topic, String message) throws MqttException {
        gameServer.publish(topic, message.getBytes(StandardCharsets.UTF_8), 0, false);
    }

    /** Waits up to ten seconds until some client is subscribed to the topic, or none is. */
    public void awaitSubscribed(String topic, boolean subscribed) throws InterruptedException {
        for (int i = 0; i < 100 && subscribedTopics.contains(topic) != subscribed; i++) {
            Thread.sleep(100);
        }
    }

    /** The ids of the clients connected to the broker now. */
    public Set<String> connectedClients() {
        return broker.listConnectedClients().stream().map(ClientDescriptor::getClientID).collect(Collectors.toSet());
    }

    @Override
    public void close() throws Exception {
        gameServer.disconnect();
        gameServer.close();
        front.close();
        broker.stopServer();
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void start(Runnable work) {
        Thread thread = new Thread(work, "aws-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                start(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            for (String head = readHead(in); head != null; head = readHead(in)) {
                if (!header(head, "Host").startsWith("cognito-identity.")) {
                    passToBroker(head, in, out);
                    return;
                }
                // The request body is read only to reach the next request and is never parsed, so
                // every identity pool id gets the same identity; the real Cognito GetId fails for
                // a pool that does not exist.
                in.readNBytes(Integer.parseInt(header(head, "Content-Length")));
                answerCognito(header(head, "X-Amz-Target"), out);
            }
        } catch (IOException e) {
            // The connection has ended.
        }
    }

    /** Answers GetId and GetCredentialsForIdentity, the two calls of an unauthenticated sign-in. */
    private static void answerCognito(String target, OutputStream out) throws IOException {
        String body = "{\"IdentityId\":\"" + IDENTITY_ID + "\"}";
        if (target.endsWith(".GetCredentialsForIdentity")) {
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            body = "{\"IdentityId\":\"" + IDENTITY_ID + "\",\"Credentials\":{\"AccessKeyId\":\"ASIASTANDINTEST\","
                    + "\"SecretKey\":\"stand-in-secret\",\"SessionToken\":\"stand-in-session\",\"Expiration\":" + expiration + "}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-amz-json-1.1\r\nContent-Length: "
                + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /** Sends the websocket request on to moquette, which upgrades only the exact path, then pipes both ways. */
    private void passToBroker(String head, InputStream in, OutputStream out) throws IOException {
        try (Socket broker = new Socket("127.0.0.1", websocketPort)) {
            // The query string is removed and never checked, so any signature passes, whereas AWS
            // IoT Core rejects a websocket connection whose SigV4 signature does not verify.
            broker.getOutputStream().write(head.replaceFirst("\\?\\S*", "").getBytes(StandardCharsets.ISO_8859_1));
            start(() -> {
                try {
                    broker.getInputStream().transferTo(out);
                } catch (IOException e) {
                    // Either side has closed.
                }
            });
            in.transferTo(broker.getOutputStream());
        }
    }

    /** Reads a request line and headers, through the blank line; null at the end of the stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            if (b == '\n' && head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                return head.toString(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return "";
    }
}
