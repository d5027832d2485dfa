/*
 * Stand-in for the platform's MQ publisher: see MQFactory.
 */
package kd.bos.mq;

public interface MessagePublisher {

	void publish(Object message);

	void close();
}
