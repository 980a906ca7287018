package moca.util.eci;

import java.util.Hashtable;

/**
 * The named values of a published event, which the SQL expression of a subscription tests.
 */
public class EventProperties extends Hashtable {
}
