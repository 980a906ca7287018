/*
 * A Reply with no fields; its type alone is its content.
 */
package moca.util.eci;

public class AdvertisementReply extends Reply {
}
