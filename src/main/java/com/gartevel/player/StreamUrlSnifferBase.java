/*
 * Base for sniffers: callers set a base URL and an optional protocol, then call getStreamUrl,
 * which returns null here.
 */
package com.gartevel.player;

public class StreamUrlSnifferBase {
	protected String mBaseUrl = null;
	protected String mRuleName = null;
	protected String mProtocol = null;
	
	public void setBaseUrl(String baseUrl)
	{
		mBaseUrl = baseUrl;
	}
	
	public void setProtocol(String protocol)
	{
		mProtocol = protocol;
	}
	
	public String getStreamUrl()
	{
		return null;
	}
	
	public String getRule()
	{
		return mRuleName;
	}
}
