/*
 * Acts as the final inbound handler and routes decoded commands. Requests go to the processor
 * registered for their command code, and responses complete the pending InvokeFuture stored on
 * their Connection. A decoded List is a batch and is processed element by element on the
 * ProcessorManager's default executor. A single command is handled directly on the calling I/O
 * thread. Failures while processing a request are answered with an error response built by the
 * MsgCommandFactory; any other command type is rejected with a RemoteException.
 */
package com.alipay.remoting.msg;

import com.alipay.remoting.CommandFactory;
import com.alipay.remoting.Connection;
import com.alipay.remoting.InvokeFuture;
import com.alipay.remoting.ProcessorManager;
import com.alipay.remoting.RemotingContext;
import com.alipay.remoting.RemotingProcessor;
import com.alipay.remoting.log.BoltLoggerFactory;
import com.alipay.remoting.util.ConnectionUtil;
import com.alipay.remoting.util.RemotingUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;

/**
 * Marked sharable because one instance is added to every channel; its only state is the manager
 * and factory set in the constructor.
 */
@ChannelHandler.Sharable
public class MessageHandler extends ChannelInboundHandlerAdapter {

	private static final Logger logger = BoltLoggerFactory.getLogger(MessageHandler.class);

	private ProcessorManager processorManager;

	private CommandFactory commandFactory;

	public MessageHandler(ProcessorManager processorManager, CommandFactory commandFactory) {
		this.processorManager = processorManager;
		this.commandFactory = commandFactory;
	}

	public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
		if (msg instanceof List) {
			// Batches leave the I/O thread; elements run in list order, and a failing element is
			// logged without stopping the rest.
			processorManager.getDefaultExecutor().execute(new Runnable() {
				@Override
				public void run() {
					if (logger.isDebugEnabled())
						logger.debug("Batch message! size=" + ((List<?>) msg).size());
					for (Object command : ((List<?>) msg)) {
						try {
							processSingleCommand(ctx, command);
						} catch (Exception e) {
							logger.error("", e);
						}
					}
				}
			});
		} else {
			// Single commands run on the calling thread, and their exceptions propagate out of
			// channelRead into the pipeline.
			processSingleCommand(ctx, msg);
		}
	}

	private void processSingleCommand(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof RequestCommand) {
			processRequest(ctx, (RequestCommand) msg);
		} else if (msg instanceof ResponseCommand) {
			processResponse(ctx, (ResponseCommand) msg);
		} else {
			logger.warn(msg.getClass().getSimpleName() + " 's command is not support, close the channel");
			// In the batch path this exception is only logged; for a single command it leaves
			// channelRead.
			throw new RemoteException(msg.getClass().getSimpleName()
					+ " 's command is not support, close the channel");
		}
	}

	public <T extends RequestCommand> void processRequest(
			final ChannelHandlerContext channelHandlerContext, final T requestCommand) {
		final RemotingProcessor processorExecutor = this.processorManager.getProcessor(requestCommand
				.getCmdCode());
		// Thrown before the try block, so an unknown command code gets no error response sent
		// back.
		if (null == processorExecutor) {
			throw new UnsupportedOperationException(requestCommand.getClass().getSimpleName()
					+ " not support");
		}
		final RemotingContext remotingContext = new RemotingContext(channelHandlerContext);
		try {
			// The processor receives the default executor along with the request.
			processorExecutor.process(remotingContext, requestCommand,
					this.processorManager.getDefaultExecutor());
		} catch (Throwable e) {
			// A RejectedExecutionException is answered with a thread-pool-busy response, and any
			// other Throwable with a communication error response carrying the peer address and
			// message. Both casts require the command factory to implement MsgCommandFactory.
			if (e instanceof RejectedExecutionException) {
				remotingContext.writeAndFlush(((MsgCommandFactory) this.commandFactory)
						.createThreadPoolBusyResponse(requestCommand));
			} else {
				remotingContext
						.writeAndFlush(((MsgCommandFactory) this.commandFactory)
								.createCommErrorResponse(requestCommand,
										(InetSocketAddress) channelHandlerContext.channel()
												.remoteAddress(), e.getMessage()));
			}
			logger.warn(requestCommand.getClass().getSimpleName(), e);
		}
	}

	public void processResponse(ChannelHandlerContext channelHandlerContext,
			ResponseCommand responseCommand) {
		final Channel channel = channelHandlerContext.channel();
		final Connection connection = ConnectionUtil.getConnectionFromChannel(channel);

		// Removing the future by response id completes each future at most once; a late or
		// duplicate response with the same id finds null and is only logged.
		final InvokeFuture invokeFuture = connection.removeInvokeFuture(responseCommand.getId());
		// The current thread's context class loader is saved and restored in finally, so switching
		// to the future's app loader does not outlast this call.
		ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			if (null != invokeFuture) {
				if (invokeFuture.getAppClassLoader() != null) {
					Thread.currentThread().setContextClassLoader(invokeFuture.getAppClassLoader());
				}

				if (invokeFuture instanceof GroupInvokerFuture) {
					// Group futures need the group name mapped to this id; when no mapping
					// remains, the response is dropped without logging.
					String group = connection.removeIdPoolKeyMapping(responseCommand.getId());
					if (group != null) {
						try {
							((GroupInvokerFuture) invokeFuture).putResponse(group, responseCommand);
						} catch (Throwable t) {
							logger.error(
									"Exception caught when executing invoke callback, id="
											+ responseCommand.getId(), t);
						}
					}
				} else if (invokeFuture instanceof GroupAllConnectionInvokerFuture) {
					// All-connection group futures collect responses keyed by the Connection that
					// delivered them.
					try {
						((GroupAllConnectionInvokerFuture) invokeFuture).putResponse(connection,
								responseCommand);
					} catch (Throwable t) {
						logger.error(
								"Exception caught when executing invoke callback, id="
										+ responseCommand.getId(), t);
					}
				} else {
					// Plain futures receive the response, have their timeout cancelled and then
					// run their callback. Callback errors are logged so they cannot escape
					// processResponse.
					invokeFuture.putResponse(responseCommand);
					invokeFuture.cancelTimeout();
					try {
						invokeFuture.executeInvokeCallback();
					} catch (Throwable t) {
						logger.error(
								"Exception caught when executing invoke callback, id="
										+ responseCommand.getId(), t);
					}
				}
			} else {
				logger.warn("Cannot find InvokeFuture, maybe already timeout, id="
						+ responseCommand.getId() + ", from: "
						+ RemotingUtil.parseRemoteAddress(connection.getChannel()));
			}
		} finally {
			Thread.currentThread().setContextClassLoader(oldClassLoader);
		}
	}
}
