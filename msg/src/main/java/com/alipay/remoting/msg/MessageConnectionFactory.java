/*
 * Builds outbound client connections over Netty. init configures a single Bootstrap on a static
 * worker group, and each createConnection dials a target, wraps the channel in a Connection and
 * fires a CONNECT event through its pipeline. Every channel's pipeline decodes bytes and encodes
 * commands. It then raises read and write idle events for the heartbeat handler and passes events
 * to the connection event handler, and finally to MessageHandler. The ProcessorManager is shared
 * between the registration methods and the MessageHandler built in init, so processors registered
 * before or after init both take effect. init must run before any connection is created.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.CommandCode;
import com.alipay.remoting.CommandFactory;
import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionEventHandler;
import com.alipay.remoting.ConnectionEventType;
import com.alipay.remoting.ConnectionFactory;
import com.alipay.remoting.HeartbeatTrigger;
import com.alipay.remoting.NamedThreadFactory;
import com.alipay.remoting.ProcessorManager;
import com.alipay.remoting.RemotingCommand;
import com.alipay.remoting.RemotingProcessor;
import com.alipay.remoting.Url;
import com.alipay.remoting.codec.AbstractBatchDecoder;
import com.alipay.remoting.log.BoltLoggerFactory;
import com.alipay.remoting.rpc.protocol.UserProcessor;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class MessageConnectionFactory implements ConnectionFactory {

	private static final Logger logger = BoltLoggerFactory.getLogger("MsgRemoting");

	/**
	 * Handed to the MessageHandler built in init, so processors and the default executor
	 * registered here serve every channel this factory opens.
	 */
	private ProcessorManager processorManager = new ProcessorManager();

	/**
	 * Static, so all factory instances share one client I/O pool of processors plus one threads,
	 * e.g. 9 threads on an 8-core host.
	 */
	private static final EventLoopGroup workerGroup = new NioEventLoopGroup(
			Runtime.getRuntime().availableProcessors() + 1, new NamedThreadFactory(
					"msg-netty-client-worker"));

	/**
	 * Created by init and null until then; doCreateChannel depends on init having run.
	 */
	private Bootstrap bootstrap;

	/**
	 * Codec classes are instantiated per channel in initChannel, so they need an accessible no-arg
	 * constructor.
	 */
	private Class<? extends MessageToByteEncoder<RemotingCommand>> encoderClass;
	private Class<? extends AbstractBatchDecoder> decoderClass;
	private CommandFactory commandFactory;
	private HeartbeatTrigger heartbeatTrigger;

	public MessageConnectionFactory(
			Class<? extends MessageToByteEncoder<RemotingCommand>> encoderClass,
			Class<? extends AbstractBatchDecoder> decoderClass, CommandFactory commandFactory,
			HeartbeatTrigger heartbeatTrigger) {
		this.encoderClass = encoderClass;
		this.decoderClass = decoderClass;
		this.commandFactory = commandFactory;
		this.heartbeatTrigger = heartbeatTrigger;
	}

	public void init(final ConnectionEventHandler connectionEventHandler) {
		this.bootstrap = new Bootstrap();
		// Each socket option is read from a system property that defaults to true;
		// Boolean.parseBoolean yields false for any value other than "true" in any letter case.
		this.bootstrap.group(workerGroup).channel(NioSocketChannel.class)
				.option(ChannelOption.TCP_NODELAY, Boolean.parseBoolean(System.getProperty("bolt.tcp.nodelay", "true")))
				.option(ChannelOption.SO_REUSEADDR, Boolean.parseBoolean(System.getProperty("bolt.tcp.so.reuseaddr", "true")))
				.option(ChannelOption.SO_KEEPALIVE, Boolean.parseBoolean(System.getProperty("bolt.tcp.so.keepalive", "true")));

		// Heartbeat idle interval in seconds, default 30; a non-numeric property makes init throw
		// NumberFormatException.
		final int idleTime = Integer.parseInt(System.getProperty("bolt.tcp.heartbeat.interval", "30"));
		// Built once and added to every channel's pipeline, so these handler instances are shared
		// across all connections from this factory.
		final HeartbeatHandler heartbeatHandler = new HeartbeatHandler(heartbeatTrigger);
		final MessageHandler messageHandler = new MessageHandler(processorManager, commandFactory);

		this.bootstrap.handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel channel) throws Exception {
				final ChannelPipeline pipeline = channel.pipeline();
				// Each channel gets fresh codec instances, unlike the shared handlers added below.
				pipeline.addLast("decoder", decoderClass.newInstance());
				pipeline.addLast("encoder", encoderClass.newInstance());
				// Raises reader-idle and writer-idle events after idleTime seconds without reads
				// or writes respectively; the 0 disables the all-idle event.
				pipeline.addLast("idleStateHandler", new IdleStateHandler(
						idleTime, idleTime, 0, TimeUnit.SECONDS));
				pipeline.addLast("heartbeatHandler", heartbeatHandler);
				pipeline.addLast("connectionEventHandler", connectionEventHandler);
				// Inbound data flows through decoder, idle detection, heartbeat, connection events
				// and then MessageHandler; outbound commands are turned into bytes by the encoder.
				pipeline.addLast("handler", messageHandler);
			}
		});
	}

	public ProcessorManager getProcessorManager() {
		return processorManager;
	}

	/** Register a processor to process messages */
	public void registerProcessor(CommandCode commandCode, RemotingProcessor<?> processor) {
		processorManager.registerProcessor(commandCode, processor);
	}

	/** Register a default executor to process messages */
	public void registerDefaultExecutor(ExecutorService executor) {
		processorManager.registerDefaultExecutor(executor);
	}

	private Channel doCreateChannel(String targetIP, int targetPort, int connectTimeout)
			throws Exception {
		// The timeout is stored on the shared bootstrap and stays there until the next call
		// overwrites it.
		this.bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout);
		// sync blocks the caller until the connect attempt completes and rethrows the cause if it
		// failed.
		ChannelFuture future = this.bootstrap.connect(new InetSocketAddress(targetIP, targetPort))
				.sync();
		future.awaitUninterruptibly();
		// Cancelled or unsuccessful futures are logged and surfaced as a plain Exception naming
		// ip:port, with the Netty cause attached on failure.
		if (future.isCancelled()) {
			logger.error("Create connection to " + targetIP + ":" + targetPort + " cancelled by user!");
			throw new Exception("Create connection to " + targetIP + ":" + targetPort
					+ " cancelled by user!");
		}
		if (!future.isSuccess()) {
			logger.error("Create connection to " + targetIP + ":" + targetPort + " error", future.cause());
			throw new Exception("Create connection to " + targetIP + ":" + targetPort + " error",
					future.cause());
		}
		return future.channel();
	}

	public Connection createConnection(Url url) throws Exception {
		final int connTimeout = url.getConnectTimeout();

		String targetIP = url.getIp();
		int targetPort = url.getPort();

		Channel channel = doCreateChannel(targetIP, targetPort, connTimeout);
		Connection conn = new Connection(channel, url);
		// The CONNECT user event starts at the pipeline head and is fired only after the
		// Connection object has been built around the channel.
		channel.pipeline().fireUserEventTriggered(ConnectionEventType.CONNECT);
		return conn;
	}

	public Connection createConnection(String targetIP, int targetPort, int connectTimeout)
			throws Exception {
		Channel channel = doCreateChannel(targetIP, targetPort, connectTimeout);
		// Without a Url argument, one is built from the ip and port alone.
		Connection conn = new Connection(channel, new Url(targetIP, targetPort));
		channel.pipeline().fireUserEventTriggered(ConnectionEventType.CONNECT);
		return conn;
	}

	@Override
	public Connection createConnection(String targetIP, int targetPort, byte version,
			int connectTimeout) throws Exception {
		// The protocol version byte is ignored, so this behaves exactly like the three-argument
		// overload.
		return createConnection(targetIP, targetPort, connectTimeout);
	}

	public void registerUserProcessor(UserProcessor<?> processor) {
		// User processors are not supported by this factory; every call throws.
		throw new UnsupportedOperationException();
	}
}
