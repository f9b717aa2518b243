// Stand-in for the Tapjoy SDK (not served): a featured app as Tapjoy answers it.
package com.tapjoy;

public class TapjoyFeaturedAppObject
{
	public String name;
	public String cost;
	public String description;
	public int amount;
	public String iconURL;
	public String redirectURL;
}
