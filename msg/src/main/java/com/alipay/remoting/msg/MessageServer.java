/*
 * Runs a Netty server that accepts client connections, dispatches incoming commands through a
 * shared MessageHandler and can push requests to named groups of connected clients. The
 * constructor wires a GroupRemoting to the same ConnectionManager and default executor, doInit
 * builds the ServerBootstrap, and doStart binds it. The encoder and decoder classes must be set
 * before connections are accepted. Group membership is kept both in the ConnectionManager and in
 * each Connection's pool keys, which the add and remove methods update together. The
 * ProcessorManager is shared with the MessageHandler, so processors registered at any time serve
 * every channel.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.CommandCode;
import com.alipay.remoting.CommandFactory;
import com.alipay.remoting.Connection;
import com.alipay.remoting.ConnectionManager;
import com.alipay.remoting.DefaultConnectionManager;
import com.alipay.remoting.InvokeCallback;
import com.alipay.remoting.NamedThreadFactory;
import com.alipay.remoting.ProcessorManager;
import com.alipay.remoting.RemotingCommand;
import com.alipay.remoting.RemotingProcessor;
import com.alipay.remoting.RemotingServer;
import com.alipay.remoting.ServerIdleHandler;
import com.alipay.remoting.codec.AbstractBatchDecoder;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.remoting.util.GlobalSwitch;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class MessageServer extends RemotingServer {

	private ServerBootstrap bootstrap;
	private ChannelFuture channelFuture;
	private ConnectionManager connectionManager;
	private ProcessorManager processorManager = new ProcessorManager();
	private Class<? extends MessageToByteEncoder<RemotingCommand>> encoderClass;
	private Class<? extends AbstractBatchDecoder> decoderClass;
	private GlobalSwitch globalSwitch = new GlobalSwitch();
	private final CommandFactory commandFactory;
	private GroupRemoting groupRemoting;

	/**
	 * One boss thread per server accepts connections, while the worker group is static and shared
	 * by all servers, e.g. 16 threads on an 8-core host.
	 */
	private final EventLoopGroup bossGroup = new NioEventLoopGroup(1, new NamedThreadFactory(
			"msg-netty-server-boss"));
	private static final NioEventLoopGroup workerGroup = new NioEventLoopGroup(
			Runtime.getRuntime().availableProcessors() * 2, new NamedThreadFactory(
					"msg-netty-server-worker"));

	static {
		// Netty's ioRatio is the percentage of each event loop's time given to I/O versus queued
		// tasks, default 70; it is set once for the shared group when the class loads.
		workerGroup.setIoRatio(Integer.parseInt(System.getProperty("bolt.netty.io.ratio", "70")));
	}

	public MessageServer(CommandFactory commandFactory, FilterConnectionSelectStrategy selector,
			int port) {
		super(port);
		// The switch is turned on before doInit, where this same GlobalSwitch instance is handed
		// to ServerConnectEventHandler.
		globalSwitch.turnOn(0);
		this.commandFactory = commandFactory;
		groupRemoting = new GroupRemoting(commandFactory, selector);
		connectionManager = new DefaultConnectionManager();
		groupRemoting.setConnectionManager(connectionManager);
		// GroupRemoting starts with the manager's current default executor;
		// registerDefaultExecutor later updates both so they stay in step.
		groupRemoting.setDefaultExecutor(processorManager.getDefaultExecutor());
	}

	protected void doInit() {
		this.bootstrap = new ServerBootstrap();
		// option settings apply to the listening socket, and childOption settings apply to each
		// accepted connection.
		this.bootstrap
				.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.option(ChannelOption.SO_BACKLOG,
						Integer.parseInt(System.getProperty("bolt.tcp.so.backlog", "1024")))
				.option(ChannelOption.SO_REUSEADDR,
						Boolean.parseBoolean(System.getProperty("bolt.tcp.so.reuseaddr", "true")))
				.option(ChannelOption.TCP_NODELAY, Boolean.parseBoolean(System.getProperty("bolt.tcp.nodelay", "true")))
				.childOption(ChannelOption.SO_KEEPALIVE,
						Boolean.parseBoolean(System.getProperty("bolt.tcp.so.keepalive", "true")))
				.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
				.childOption(ChannelOption.WRITE_BUFFER_WATER_MARK,
						new WriteBufferWaterMark(8 * 1024, 64 * 1024));

		// Server idle timeout in seconds, default 90.
		final int idleTime = Integer.parseInt(System.getProperty("bolt.tcp.server.idle.interval", "90"));
		final ChannelHandler serverIdleHandler = new ServerIdleHandler();
		final MessageHandler messageHandler = new MessageHandler(processorManager, commandFactory);
		// These handler instances are built once and shared by every accepted channel's pipeline.
		final ServerConnectEventHandler connectManageHandler = new ServerConnectEventHandler(
				connectionManager, globalSwitch);

		this.bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel channel) throws Exception {
				ChannelPipeline pipeline = channel.pipeline();
				// decoderClass and encoderClass are read here, each time a connection is accepted,
				// so they must be set before the server starts accepting.
				pipeline.addLast("decoder", decoderClass.newInstance());
				pipeline.addLast("encoder", encoderClass.newInstance());
				// Only the all-idle event is raised, after idleTime seconds with neither reads nor
				// writes; the two zeros disable reader and writer idle.
				pipeline.addLast("idleStateHandler", new IdleStateHandler(
						0, 0, idleTime, TimeUnit.SECONDS));
				pipeline.addLast("serverIdleHandler", serverIdleHandler);
				pipeline.addLast("connectionEventHandler", connectManageHandler);
				pipeline.addLast("handler", messageHandler);
			}
		});
	}

	public void addConnectionToGroup(String group, Connection conn) {
		// The pool key is added before registering and removed after unregistering, so while the
		// manager lists the connection under a group it also carries that group key.
		conn.addPoolKey(group);
		connectionManager.add(conn, group);
	}

	public void removeConnectionFromGroup(String group, Connection conn) {
		connectionManager.remove(conn, group);
		conn.removePoolKey(group);
	}

	public void sendToGroup(String group, RequestCommand request, InvokeCallback invokeCallback)
			throws RemotingException, InterruptedException {
		groupRemoting.invokeGroupWithCallback(group, request, invokeCallback);
	}

	public void sendToGroup(String group, RequestCommand request, InvokeCallback invokeCallback,
			long time, TimeUnit timeUnit) throws RemotingException, InterruptedException {
		groupRemoting.invokeGroupWithCallback(group, request, invokeCallback, time, timeUnit);
	}

	public void sendToGroups(Map<String, RequestCommand> groupObjects,
			GroupInvokeCallback groupInvokeCallback, long timeout, TimeUnit timeUnit)
					throws RemotingException {
		// Each map entry pairs a group with the request sent to it; GroupRemoting handles delivery
		// and the shared callback within the timeout.
		groupRemoting.invokeMultiGroupsWithCallback(groupObjects, groupInvokeCallback, timeout, timeUnit);
	}

	public int getClientsCountByGroupId(String group) {
		// Counts the connections the ConnectionManager holds under this group.
		return connectionManager.count(group);
	}

	public void setMessageToByteEncoder(
			Class<? extends MessageToByteEncoder<RemotingCommand>> encoderClass) {
		this.encoderClass = encoderClass;
	}

	public void setByteToMessageDecoder(Class<? extends AbstractBatchDecoder> decoderClass) {
		this.decoderClass = decoderClass;
	}

	@Override
	protected boolean doStart() throws InterruptedException {
		// Binds on all local addresses; sync blocks until the bind completes and rethrows a bind
		// failure.
		this.channelFuture = this.bootstrap.bind(new InetSocketAddress(port)).sync();
		return this.channelFuture.isSuccess();
	}

	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	@Override
	protected boolean doStart(String ip) throws InterruptedException {
		// Same as doStart but bound to the given local ip.
		this.channelFuture = this.bootstrap.bind(new InetSocketAddress(ip, port)).sync();
		return this.channelFuture.isSuccess();
	}

	@Override
	protected void doStop() {
		// Only connections in the default group are closed here, then the
		// listening channel, then the boss threads.
		List<Connection> connList = connectionManager.getAll(Constants.DEFAULT_GROUP);
		for (Connection conn : connList) {
			conn.close();
		}
		this.channelFuture.channel().close();
		// Only the per-instance boss group is shut down; the static worker group keeps running for
		// other servers.
		this.bossGroup.shutdownGracefully();
	}

	@Deprecated
	public void registerProcessor(byte protocolCode, CommandCode commandCode,
			RemotingProcessor<?> processor) {
		// protocolCode is ignored, and unlike the other overload the processor is not given the
		// command factory.
		this.processorManager.registerProcessor(commandCode, processor);
	}

	public void registerProcessor(CommandCode commandCode, AbstractMessageRemotingProcessor<?> processor) {
		// The factory is set before registration, so the processor has it when the first request
		// arrives.
		processor.setFactory(commandFactory);
		this.processorManager.registerProcessor(commandCode, processor);
	}

	public void registerDefaultExecutor(byte protocolCode, ExecutorService executor) {
		// protocolCode is ignored; both request dispatch and GroupRemoting switch to the new
		// executor.
		this.processorManager.registerDefaultExecutor(executor);
		groupRemoting.setDefaultExecutor(executor);
	}

	@Override
	public void registerUserProcessor(UserProcessor<?> processor) {
		// User processors are not supported; every call throws.
		throw new UnsupportedOperationException();
	}
}
