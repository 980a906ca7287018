package moca.util.listenermanager;

/**
 * An Object wishing to be told of the messages that a ListenersManager fires.
 */
public interface MessageListener {

	public void onReceiveData(Object message);
}
