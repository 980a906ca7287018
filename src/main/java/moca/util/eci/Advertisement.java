package moca.util.eci;

/**
 * Tells the event server the address and protocol on which a client receives events.
 */
public class Advertisement extends Request {
}
