package moca.util.eci;

import java.io.Serializable;

/**
 * A message from the event server that answers a Request.
 */
public abstract class Reply implements Serializable {
}
