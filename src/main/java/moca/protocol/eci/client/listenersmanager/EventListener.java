package moca.protocol.eci.client.listenersmanager;

import moca.util.eci.Event;

/**
* An Object wishing to receive events from a publisher must implement this interface
* and register itself by means of the EventListenersManager class.
*/
public interface EventListener {

    /**
    * Method used to be notified when an event is being received
    * because of the subscription to an event type
    *
    * @param event Object containing the event data
    */
    public void onReceiveData(Event event);

}
