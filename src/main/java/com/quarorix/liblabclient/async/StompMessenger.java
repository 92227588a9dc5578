/*
 * Manages one STOMP connection to a broker for a single user, publishing device commands and
 * passing subscribed messages to typed listeners. connect finds the broker from system properties,
 * the TARGET_ENV variable or the API client's environment. It then builds a client carrying the
 * user id and token, and starts a daemon timer that checks the link every two seconds. Each
 * subscription is stored in a destination-to-listener map before it is opened, so the timer can
 * reopen them all after a reconnect. The client field is created by the first connect, so
 * subscribe, publish, isConnected and disconnect need connect to have run first.
 */
package com.quarorix.liblabclient.async;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.type.PatateModeConfig;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.projectodd.stilts.stomp.StompException;
import org.projectodd.stilts.stomp.StompMessage;
import org.projectodd.stilts.stomp.StompMessages;
import org.projectodd.stilts.stomp.client.MessageHandler;
import org.projectodd.stilts.stomp.client.StompClient;

/**
 * This class is responsible for subscribing and publishing messages using the STOMP protocol
 * against the Quarorix back end broker.
 * 
 */
public class StompMessenger {

	/** Connection status verifier timer interval in milliseconds */
	private static final long STOMP_CON_CHECK_INTERVAL = 2000;
	/** As soon as a notification of client disconnected is received we'll try to reconnect for a specific number of times*/
	private static final long STOMP_RECO_TRY_ATTEMPT = 3;
	/** How long do we wait between 2 reconnection attempts */
	private static final long STOMP_RECO_TRY_INTERVAL = 2000;
	
	/**
	 * Topic exchange shared by the direct pull, patate and ping routes. Destinations are built as
	 * /exchange/amq.topic/ followed by a routing key.
	 */
	private static final String MQTT_EXCHANGE = "amq.topic";
	
	/**
	 * In routing keys, * is the slot for a device uuid, which callers substitute: device.*.refresh
	 * with uuid abc gives device.abc.refresh.
	 */
	private static final String STOMP_K_PULL = "device.*.refresh";
	private static final String STOMP_X_PULL = "app-data-refresh-pull-exchange";
	
	private static final String STOMP_K_DIRECT_PULL = "device.*.refresh_cal";
	/**
	 * Publications use the bare key while subscriptions listen on the key with .push appended.
	 */
	private static final String STOMP_K_DIRECT_PULL_PUSH = STOMP_K_DIRECT_PULL + ".push";
	private static final String STOMP_X_DIRECT_PULL = MQTT_EXCHANGE;
	
	private static final String STOMP_K_PATATE = "device.*.patate";
	private static final String STOMP_K_PATATE_PUSH = STOMP_K_PATATE + ".push";
	private static final String STOMP_X_PATATE = MQTT_EXCHANGE;

	private static final String STOMP_K_PING = "device.*.ping";
	private static final String STOMP_K_PING_PUSH = STOMP_K_PING + ".push";
	private static final String STOMP_X_PING = MQTT_EXCHANGE;
	
	private static final String STOMP_PROTO = "stomp";
	/**
	 * Scheme used when the endpoint info asks for SSL. connect checks the +ssl suffix to decide
	 * whether to hand the SSL context to the client.
	 */
	private static final String STOMP_PROTO_SSL = STOMP_PROTO + "+ssl";
	/**
	 * Port used only for the local broker; remote ports come from the endpoint info.
	 */
	private static final int STOMP_PORT = 61613;
	// Used when running against a local broker
	private static final String DEV_BRK = "localhost";
	
	/**
	 * Per-user queue names are prefix + user id + suffix, so user 42 gets stomp-42-attr for
	 * attribute changes.
	 */
	private static final String STOMP_Q_PREFIX = "stomp-";
	private static final String STOMP_Q_WARMUP = "-dinit";
	private static final String STOMP_Q_ATTR = "-attr";
	private static final String STOMP_Q_DATA = "-data";
	
	private static final Logger logger = Logger.getLogger(StompMessenger.class.getName());
	
	/**
	 * Contract for subscribers: deserialize turns the message body into T, and onMessage then
	 * receives it wrapped in a BasicStompMessage.
	 */
	public static interface StompMessageListener<T> {
		
		void onMessage(BasicStompMessage<T> message);
		
		T deserialize(String contentAsString);
	}
	
	/**
	 * Value passed to onMessage: the broker's message id, the destination it arrived on and the
	 * decoded content.
	 */
	public static class BasicStompMessage<T> {
		public String id;
		public String destination;
		public T content;
	}
	
	/**
	 * Created on the first connect and reused afterwards, including by the reconnect attempts.
	 */
	private StompClient client;
	/**
	 * Daemon timer running the reconnect check. It is replaced each time connect opens the link,
	 * and cancelled by disconnect.
	 */
	private Timer autoRecoTimer;
	// Map destination / listener
	private ConcurrentMap<String, StompMessenger.StompMessageListener<?>> subscriptions = new ConcurrentHashMap<String, StompMessageListener<?>>();
	/**
	 * userId and jwt are placed in the user-info part of the broker URI as id:token.
	 */
	private final int userId;
	private final String jwt;
	private User apiClient;
	/**
	 * Built once in the constructor, and passed to the client only when the protocol ends in +ssl.
	 */
	private final SSLContext sslContext;
	
	public StompMessenger(final User apiClient, final int userId, final String jwt) {
		this.userId = userId;
		this.jwt = jwt;
		this.apiClient = apiClient;
		this.sslContext = buildSSLContext();
	}
	
	/**
	 * Connect to the STOMP broker using appropriate URI.
	 */
	public void connect() throws Exception {
		// Holds protocol, host and port in that order, as built by getBrokerHostAndPort and
		// getBrokerConnectionInfo.
		final Object[] brkInfo = getBrokerHostAndPort();
		connect((String)brkInfo[0], (String)brkInfo[1], (Integer)brkInfo[2]);
	}
	
	/**
	 * Connect to the STOMP broker with the given protocol, host and port.
	 */
	public void connect(final String protocol, final String host, final int port) throws Exception {
		final URI uri = new URI(protocol, userId + ":" + jwt, host, port, "/", null, null);
		// Once a client exists it is kept, so a later call with a different host or port does not
		// change the URI in use.
		if (this.client == null) {
			if (protocol.endsWith("+ssl")) {
				this.client = new StompClient(uri, this.sslContext);
			} else {
				this.client = new StompClient(uri);
			}
		}
		// Only a fresh connection starts the reconnect timer; calling connect while already
		// connected does nothing.
		if (!client.isConnected()) {
			client.connect();
			// Start the auto reconnect task
			startAutoReconnectTask();
		}
	}

	/**
	 * Disconnect from the STOMP broker.
	 */
	public void disconnect() throws Exception {
		// Stop the auto reconnect task
		if (this.autoRecoTimer != null) {
			// The timer is cancelled before closing, so it cannot reconnect the client being shut
			// down.
			this.autoRecoTimer.cancel();
			this.autoRecoTimer = null;
		}
		client.disconnect();
		// Empty the registered listeners
		try {
			// Listeners are dropped, so a later connect starts with no subscriptions and
			// resubscribe has nothing to restore.
			subscriptions.clear();
		} catch(final Exception e) {
			logger.log(Level.SEVERE, "Couldn't empty subscriptions cache", e);
		}
	}
	
	public boolean isConnected() {
		return client.isConnected();
	}
	
	public void subscribeToDeviceWarmUp(final WarmUpMessageListener listener) {
		// Subscribes to the user's warm-up queue, stomp-<userId>-dinit.
		subscribe(listener, STOMP_Q_PREFIX + userId + STOMP_Q_WARMUP);
	}
	
	public void subscribeToDeviceAttributeChanges(final AttributeMessageListener listener) {
		subscribe(listener, STOMP_Q_PREFIX + userId + STOMP_Q_ATTR);
	}

	@Deprecated
	public void subscribeToDatapointValues(final DatapointMessageListener listener) {
		subscribe(listener, STOMP_Q_PREFIX + userId + STOMP_Q_DATA);
	}
	
	public void subscribeToPatateMode(final SimpleDatapointMessageListener listener, final String uuid) {
		// Device subscriptions go through the topic exchange: uuid abc yields
		// /exchange/amq.topic/device.abc.patate.push.
		subscribe(listener, "/exchange/" + MQTT_EXCHANGE + "/" + STOMP_K_PATATE_PUSH.replace("*", uuid));
	}
	
	public void subscribeToDirectPullToRefresh(final SimpleDatapointMessageListener listener, final String uuid) {
		subscribe(listener, "/exchange/" + MQTT_EXCHANGE + "/" + STOMP_K_DIRECT_PULL_PUSH.replace("*", uuid));
	}
	
	public void subscribeToPing(final StringMessageListener listener, final String uuid) {
		subscribe(listener, "/exchange/" + MQTT_EXCHANGE + "/" + STOMP_K_PING_PUSH.replace("*", uuid));
	}
	
	@Deprecated
	public void publishPullToRefresh(final String uuid) {
		// Publishes to its own exchange rather than amq.topic, unlike the other publishers.
		publish("/exchange/" + STOMP_X_PULL + "/" + STOMP_K_PULL.replace("*", uuid), uuid);
	}

	public void publishDirectPullToRefresh(final String uuid) {
		publish("/exchange/" + STOMP_X_DIRECT_PULL + "/" + STOMP_K_DIRECT_PULL.replace("*", uuid), uuid);
	}

	public void publishStartPatateMode(final String uuid, final PatateModeConfig pmConfig) {
		// Limits are checked only when the mode is turned on (onOff 1). For example, refreshFreq 1
		// is rejected with onOff 1 but published as is with onOff 0.
		if (pmConfig.onOff == 1) {
			if (pmConfig.refreshFreq < 2) {
				throw new IllegalArgumentException("Refresh frequency can't be less than 2");
			} else if (pmConfig.ttl > 10) {
				throw new IllegalArgumentException("TTL can't be more than 10");
			}
		}
		// The payload text is whatever PatateModeConfig.toString produces.
		publish("/exchange/" + STOMP_X_PATATE + "/" + STOMP_K_PATATE.replace("*", uuid), pmConfig.toString());
	}
	
	public void ping(final String uuid) {
		// A ping carries an empty body; only the destination identifies the device.
		publish("/exchange/" + STOMP_X_PING + "/" + STOMP_K_PING.replace("*", uuid), "");
	}

	private void publish(final String destination, final String content) {
		client.send(StompMessages.createStompMessage(destination, content));
	}

	private <T> void subscribe(final StompMessageListener<T> listener, final String queue) {
		// The listener is stored before the broker subscription, so it stays listed for
		// resubscribe even if doSubscribe throws. A second subscribe to the same destination
		// replaces the stored listener.
		subscriptions.put(queue, listener);
		doSubscribe(listener, queue);
	}
	
	private <T> void doSubscribe(final StompMessageListener<T> listener, final String queue) {
		try {
			// Each call opens a new broker subscription; nothing here closes an earlier one on the
			// same destination.
			client.subscribe(queue).withMessageHandler(new MessageHandler() {
				@Override
				public void handle(final StompMessage message) {
					if (listener != null) {
						try {
							final BasicStompMessage<T> msg = new BasicStompMessage<T>();
							msg.id = message.getId();
							// The listener decodes the body itself. Any exception from decoding or
							// onMessage is logged with the raw body and not passed back to the
							// client.
							msg.content =	listener.deserialize(message.getContentAsString());
							msg.destination = message.getDestination();
							listener.onMessage(msg);
						} catch(final Exception e) {
							StompMessenger.logger.log(Level.SEVERE, "Error handling message " + message.getContentAsString(), e);
						}
					} else {
						try {
							StompMessenger.logger.log(Level.WARNING, "Removing null listener for queue " + queue);
							subscriptions.remove(queue);
						} catch(final Exception e) {
							// NOP
						}
					}
				}
			}).start();
		} catch(final StompException se) {
			logger.log(Level.SEVERE, "Error subscribing", se);
			// The error reaches the caller as an unchecked exception after the listener is already
			// in the map.
			throw new RuntimeException(se);
		}
	}
	
	private void resubscribe() {
		for (Map.Entry<String, StompMessageListener<?>> entry : subscriptions.entrySet()) {
			// Reopens every stored destination on the new connection. It is called only from the
			// reconnect task, after connect succeeds.
			doSubscribe(entry.getValue(), entry.getKey());
		}
	}
	
	private void startAutoReconnectTask() {
		// Clean old task if exists
		if (this.autoRecoTimer != null) {
			// Any previous timer is cancelled so only one check runs per messenger.
			this.autoRecoTimer.cancel();
		}
		// The timer runs on a daemon thread, so it alone does not keep the JVM running.
		this.autoRecoTimer = new Timer(true);
		this.autoRecoTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// With these constants, a dropped link gets up to 3 attempts about 2 s apart
				// within one run, then waits for a later tick.
				if (client.isDisconnected()) {
					StompMessenger.logger.log(Level.WARNING, "Client disconnected, trying to reconnect");
					// Try to reconnect
					int nbAttempts = 1;
					// nbAttempts starts at 1 and counts failures up to 3. Success sets it to 0,
					// but the loop ends anyway because isConnected is then true.
					while(!isConnected() && (nbAttempts <= STOMP_RECO_TRY_ATTEMPT)) {
						try {
							// The old session is closed first; errors are ignored because the link
							// is already down.
							client.disconnect();
						} catch (Exception e) {
						}
						try {
							// connect reuses the same client and, on success, swaps in a new
							// timer. This cancels the current one after the present run finishes.
							StompMessenger.this.connect();
							StompMessenger.this.resubscribe();
							nbAttempts = 0;
						} catch (Exception e) {
							StompMessenger.logger.log(Level.WARNING, "Reconnect failed, attempt "+nbAttempts);
							nbAttempts++;
						}
						if (!client.isConnected()) {
							try {
								Thread.sleep(STOMP_RECO_TRY_INTERVAL);
							} catch (InterruptedException e) {
							}
						} else {
							StompMessenger.logger.log(Level.INFO, "Reconnection succeeded");
						}
					}
				}
			}
		}, 0, STOMP_CON_CHECK_INTERVAL);
	}

	/**
	 * Get the real or virtual broker's host and port to connect to. The strategy is as follow:
	 * - First we check for system property indicated by DEV, TESTSERVER, UATSERVER PRODSERVER
	 * or the TARGET_ENV environment variable
	 * - If none of them exist we fall back to the environment of the API client
	 */
	private Object[] getBrokerHostAndPort() {
		// The DEV system property takes priority and points at a local broker on port 61613
		// without SSL.
		if (System.getProperty("DEV") != null) {
			return new Object[]{STOMP_PROTO, DEV_BRK, STOMP_PORT};
		} else if (System.getProperty("TESTSERVER") != null || System.getProperty("UATSERVER") != null || System.getProperty("PRODSERVER") != null || System.getenv("TARGET_ENV") != null) {
			// Any of the server properties or TARGET_ENV, whatever its value, sends the lookup to
			// the API.
			return getBrokerConnectionInfo();
		} else {
			// Otherwise the API client's environment decides; a null or unlisted environment gives
			// null.
			if (apiClient.GetEnvironment() != null) {
				switch(apiClient.GetEnvironment()) {
				case LOCAL:
					return new Object[]{STOMP_PROTO, DEV_BRK, STOMP_PORT};
				case PROD:
				case TEST:
				case UAT:
					return getBrokerConnectionInfo();
				}
			}
			return null;
		}
	}
	
	/**
	 * Ask the API for the broker endpoint.
	 */
	private Object[] getBrokerConnectionInfo() {
		// Makes a REST call through the User client. The endpoint's useSsl flag chooses stomp+ssl
		// over plain stomp.
		final StompEndPointInfo epi = apiClient.GetStompEndPointInfo();
		return new Object[]{epi.useSsl ? STOMP_PROTO_SSL : STOMP_PROTO, epi.getIp(), epi.getPort()};
	}
	
	private SSLContext buildSSLContext()  {
		SSLContext sc = null;
		try {
			// Starts from the JVM default context. An unconnected socket is made only to read the
			// list of supported protocols.
			sc = SSLContext.getDefault();
			SSLSocketFactory factory = sc.getSocketFactory();
			SSLSocket socket = (SSLSocket) factory.createSocket();
			List<String> supportedProtocols = Arrays.asList(socket.getSupportedProtocols());
			// On spec version 1.8 the default context is kept. Other versions take the best of
			// TLSv1.2 or TLSv1.1: spec version 11 with TLSv1.2 support gets a new TLSv1.2 context.
			String requiredProtocol = (Double.parseDouble(System.getProperty("java.specification.version")) == 1.8) ? "TLSv1.2":"TLSv1";
			if (requiredProtocol.equals("TLSv1")) {
				String negotiatedProtocol = requiredProtocol;
				//Use the best
				if (supportedProtocols.contains("TLSv1.2")) {
					negotiatedProtocol = "TLSv1.2";
				} else if (supportedProtocols.contains("TLSv1.1")) {
					negotiatedProtocol = "TLSv1.1";
				}
				//Only build a new context when a better protocol is supported
				if (!negotiatedProtocol.equals(requiredProtocol)) {
					SSLContext negotiatedContext = SSLContext.getInstance(negotiatedProtocol);
					// Null key managers, trust managers and random source make init use the JVM
					// defaults.
					negotiatedContext.init(null, null, null);
					sc = negotiatedContext;
				}
			}
		} catch (NoSuchAlgorithmException | KeyManagementException | IOException e) {
		}
		// If a step throws, the exception is dropped and sc is returned as it stands: null if
		// getDefault failed, otherwise the default context.
		return sc;
	}
}
