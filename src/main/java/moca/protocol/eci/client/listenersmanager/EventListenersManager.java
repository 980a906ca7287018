package moca.protocol.eci.client.listenersmanager;

import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import moca.protocol.net.async.AsynchronousProtocol;
import moca.protocol.net.async.ReceivedData;
import moca.protocol.net.sync.udp.UDPDatagram;
import moca.util.eci.Event;

import org.apache.log4j.Category;

/**
* This class manages the registered listeners. It also abstracts the protocol used by the
* outside world, so it is possible to use TCP without the listeners been aware.
*/
public class EventListenersManager {

    /**
    * The asynchronous protocol (in this case, TCP or UDP) used by the
    * EventListenersManager.
    */
    private AsynchronousProtocol protocol = null;

    /**
    * The listener for the TCP or UDP connection depending on the
    * AsynchronousProtocol assigned to this EventListenersManager.
    */
    private ProtocolListener protocolListener = null;

    /**
    * Flag that tells if the protocol listener has been registered on the
    * protocol
    */
    private boolean addedProtocolListener = false;

    private Hashtable listenersHT = null;

    static transient private Category cat = Category.getInstance(EventListenersManager.class.getName());

    /**
    * @param protocol The AsynchronousProtocol (UDP or TCP) used by the
    *                 listeners
    */
    public EventListenersManager(AsynchronousProtocol protocol) {
        super();
        this.listenersHT = new Hashtable();
        this.protocol = protocol;
        this.addedProtocolListener = false;
        this.protocolListener = new ProtocolListener(this);
    }

    /**
    * Adds a listener to a specific subscription.
    *
    * @param listener EventListener
    * @param subject The subject of the subscription for which the client
    *                previously must have received an event
    * @return boolean Whether or not the EventListener has been correctly added
    *
    * @exception IllegalArgumentException
    */
    public boolean addListener(EventListener listener, String subject) {
        if (subject == null) {
            throw new IllegalArgumentException("Subject Argument must be different from NULL");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Listener Argument must be different from NULL");
        }
    	this._addListener(listener, subject);
        return true;
    }

    /**
    * Adds a listener to a specific subscription.
    *
    * @param listener The EventListener
    * @param subject The subject of the subscription for which the client previously must have received an event
    * @param expression The filter of the subscription for which the client previously must have received an event
    * @return boolean Whether or not the EventListener has been correctly added
    *
    * @exception IllegalArgumentException
    */
    public boolean addListener(EventListener listener, String subject, String expression) {
        if (subject == null) {
            throw new IllegalArgumentException("Subject Argument must be different from NULL");
        }
        if (expression == null) {
            throw new IllegalArgumentException("Expression Argument must be different from NULL");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Listener Argument must be different from NULL");
        }

        String key = new StringBuffer(subject).append(expression).toString();

    	this._addListener(listener, key);
        return true;
    }

    /**
    * Adds a listener to a specific subscription.
    *
    * @param listener The EventListener
    * @param key The key of the subscription for which the client previously must have received an event
    */
    private void _addListener(EventListener listener, String key) {
        Vector listenerList = null;

        if ((listenerList = (Vector) this.listenersHT.get(key)) == null) {
            listenerList = new Vector();
            this.listenersHT.put(key, listenerList);
        }

        listenerList.add(listener);

    	if (this.addedProtocolListener == false) {
            this.protocol.addListener(this.protocolListener);
        }

    	this.addedProtocolListener = true;
    }

    /**
    * Removes a EventListener who was previously registered for a
    * specified message type.
    *
    * @param listener The EventListener
    * @param subject The subject of the subscription for which the client previously must have received an event
    * @return boolean Whether the EventListener was correctly removed or not
    *
    * @exception IllegalArgumentException
    */
    public boolean removeListener(EventListener listener, String subject) {
        if (subject == null) {
            throw new IllegalArgumentException("Subject Argument must be different from NULL");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Listener Argument must be different from NULL");
        }
        this._removeListener(listener, subject);
        return true;
    }

    /**
    * Removes a EventListener who was previously registered for a
    * specified message type.
    *
    * @param listener The EventListener
    * @param subject The subject of the subscription for which the client previously must have received an event
    * @param expression The filter of the subscription for which the client previously must have received an event
    * @return boolean Whether the EventListener was correctly removed or not
    *
    * @exception IllegalArgumentException
    */
    public boolean removeListener(EventListener listener, String subject, String expression) {
        if (subject == null) {
            throw new IllegalArgumentException("Subject Argument must be different from NULL");
        }
        if (expression == null) {
            throw new IllegalArgumentException("Expression Argument must be different from NULL");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Listener Argument must be different from NULL");
        }

        String key = new StringBuffer(subject).append(expression).toString();
        this._removeListener(listener, key);
        return true;
    }

    /**
    * Removes a EventListener who was previously registered for a
    * specified message type.
    *
    * @param listener EventListener
    * @param key The subject or a subscription formed by the subject plus the filter
    */
    private void _removeListener(EventListener listener, String key) {
        Vector listenerList = null;

        if ((listenerList = (Vector) this.listenersHT.get(key)) != null) {
            listenerList.remove(listener);

            if (listenerList.isEmpty()) {
                this.listenersHT.remove(key);
            }
        }

        if (this.listenersHT.isEmpty()) {
            this.protocol.removeListener(this.protocolListener);
            this.addedProtocolListener = false;
        }
    }

    /**
    * Removes all listeners for a specific event subject
    *
    * @param subject The subject of the subscription for which the client previously must have received an event
    * @return boolean Whether the listeners were correctly removed or not
    *
    * @exception IllegalArgumentException
    */
    public boolean removeListeners(String subject) {
        if (subject == null) {
            throw new IllegalArgumentException("Subject Argument must be different from NULL");
        }
        this.removeAllListeners(subject);
        return true;
    }

    /**
    * Removes all listeners for a specific event subject
    *
    * @param subject The subject of the subscription for which the client previously must have received an event
    * @param expression The filter of the subscription for which the client previously must have received an event
    * @return boolean Whether the listeners were correctly removed or not
    *
    * @exception IllegalArgumentException
    */
    public boolean removeListeners(String subject, String expression) {
        if (subject == null) {
            throw new IllegalArgumentException("Subject Argument must be different from NULL");
        }
        if (expression == null) {
            throw new IllegalArgumentException("Expression Argument must be different from NULL");
        }
        String key = new StringBuffer(subject).append(expression).toString();
        this.removeAllListeners(key);
        return true;
    }

    /**
    * It is not a public method that could be invoked by the client, its
    * invocation is controlled by other methods to remove all listeners for a
    * specific event type
    *
    * @param key The subject or a subscription formed by the subject plus the filter
    *
    * @exception IllegalArgumentException
    */
    private void removeAllListeners(String key) {

        if (key == null) {
            throw new IllegalArgumentException("Subject Argument must be different from NULL");
        }
        if (this.listenersHT.containsKey(key)) {
            this.listenersHT.remove(key);
        }

        if (listenersHT.isEmpty()) {
            protocol.removeListener(protocolListener);
            addedProtocolListener = false;
        }
    }

    public void removeAllListeners() {
        this.listenersHT.clear();
        this.protocol.removeAllListener();
        this.addedProtocolListener = false;
    }

    /**
    * Returns a shallow copy of all listeners for an event subject of a
    * specific client subscription.
    *
    * @param subject The subject of the subscription for which the client previously must have received an event
    * @return Collection of EventListener's
    */
    public Collection getListeners(String subject) {
        Vector aux = null;
        if (subject == null) {
            return null;
        }
        aux = (Vector) this.listenersHT.get(subject);
        if (aux != null) {
            return (Collection) aux.clone();
        } else {
            return null;
        }
    }

    /**
    * Returns a shallow copy of all listeners for an event subject of a
    * specific client subscription.
    *
    * @param subject The subject of the subscription for which the client previously must have received an event
    * @param expression The filter of the subscription for which the client previously must have received an event
    * @return Collection of EventListener's
    */
    public Collection getListeners(String subject, String expression) {
        if (subject == null) {
            throw new IllegalArgumentException("Subject Argument must be different from NULL");
        }
        if (expression == null) {
            throw new IllegalArgumentException("Expression Argument must be different from NULL");
        }
        String key = new StringBuffer(subject).append(expression).toString();
        return this.getListeners(key);
    }

    /**
    * It is not a public method that could be invoked by the client; it is
    * used internally to find the listeners an incoming event is dispatched to.
    *
    * @param subject The subject of the subscription for which the client previously must have received an event
    * @return Vector - The registered Vector with all the listeners, or null if there is none.
    */
    private Vector getListenersSet(String subject) {
        Vector aux = null;
        if (subject == null) {
            return null;
        }
        aux = (Vector) this.listenersHT.get(subject);
        if (aux != null) {
            return aux;
        } else {
            return null;
        }
    }

    /**
    * It is not a public method that could be invoked by the client; it is
    * used internally to find the listeners an incoming event is dispatched to.
    *
    * @param subject The subject of the subscription for which the client previously must have received an event
    * @param expression The filter of the subscription for which the client previously must have received an event
    * @return Vector - The registered Vector with all the listeners, or null if there is none.
    */
    private Vector getListenersSet(String subject, String expression) {
        if (subject == null) {
            throw new IllegalArgumentException("Subject Argument must be different from NULL");
        }
        if (expression == null) {
            throw new IllegalArgumentException("Expression Argument must be different from NULL");
        }
        String key = new StringBuffer(subject).append(expression).toString();
        return this.getListenersSet(key);
    }

    /**
    * Invokes the Listeners when an event is arrived
    *
    * @param receivedData The event received
    */
    protected void fireEventReceived(ReceivedData receivedData) {
        Event event = null;
        
        Vector listenerList = null;
	    if (receivedData == null) {
            return;
        }
	    
       	event = (Event) this.convertDataToEvent(receivedData.getData());
        if (event == null) {
            return;
        }
        if (event.getSubscription().getSQLExpression() == null) {
            listenerList = this.getListenersSet(event.getSubject());
            if (listenerList != null) {
                this.dispatchReceivedEvent(event, listenerList);
            }
        } else {
            if (event.getSubscription().getSQLExpression() != null){
                listenerList = this.getListenersSet(event.getSubscription().getSubject(), event.getSubscription().getSQLExpression());
                if (listenerList != null){
                    this.dispatchReceivedEvent(event, listenerList);
                }
            }
        }
                
    }

    /**
     * Notifies every listener of the list about the event.
     *
     * @param event The event received
     * @param listenerList The listeners to notify
     */
    private void dispatchReceivedEvent(Event event, Vector listenerList) {
        EventListener listener = null;
        
        if (listenerList != null && event != null){
            listenerList = (Vector) listenerList.clone();
            for (int i = 0; i < listenerList.size(); i++){
                listener = (EventListener) listenerList.get(i);
                listener.onReceiveData(event);
            }
        }
    }

    protected Object convertDataToEvent(Object data) {
        byte[] byteArray = null;
        if (!(data instanceof Event)) {
            byteArray = (byte[]) data;

            try {
                data = UDPDatagram.convertBytesArrayToObject(byteArray);
            } catch (IOException e) {
                cat.warn("Invalid Event. The publisher's event could not be converted to an Object Event.", e);
                return null;
            } catch (ClassNotFoundException e) {
                cat.warn("Invalid Event. The publisher's event could not be converted to an Object Event.", e);
                return null;
            }
        }
        return data;
    }
}
