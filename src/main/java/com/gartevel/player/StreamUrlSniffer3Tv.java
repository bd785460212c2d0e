/*
 * Finds a stream address for a page. It fetches the page with Jsoup, runs the page's scripts in
 * Rhino with a stub document.write that collects output into a string, then takes the value of the
 * first param element named URL from that output. A page with no script tags is searched as it is.
 * A set protocol replaces the scheme of the address found. Failures are printed and leave the
 * result null, and the Rhino context entered at the start is always exited.
 */
package com.gartevel.player;

import android.util.Log;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class StreamUrlSniffer3Tv extends StreamUrlSnifferBase {
	
	public StreamUrlSniffer3Tv()
	{
		mRuleName = "3TV";
	}
	
	@Override
	public String getStreamUrl() {
		
		// Without setBaseUrl, returns null before any network access.
		if (mBaseUrl == null)
			return null;

		String resultUrl = null;
		Context cx = Context.enter();	
		
		try
		{	
			Document doc = Jsoup.connect(mBaseUrl).get();
			Elements elements =  doc.getElementsByTag("script");
			
			String html = null;
			if (elements.size() <= 0)
			{
				html = doc.html();
			}
			else
			{				
				// Scripts see a function named document whose write method appends to the global
				// html. All script bodies are appended after this header and run as one program,
				// so an error in any of them stops the rest.
				String scriptHeader = "var html=''; ";
				scriptHeader += "function document(){}; ";
				scriptHeader += "document.write = function(s) { html = html + s;};";
				String scriptText = scriptHeader;
				for (Element script : elements)
				{
					scriptText += script.html();
				}			
		
				// Level -1 runs the script in Rhino's interpreter instead of generating Java
				// classes.
				cx.setOptimizationLevel(-1);
				// The shutter hides every Java class from scripts, and the deletions below remove
				// the scope's Java package and adapter globals.
				cx.setClassShutter(new ClassShutter() {
					@Override
					public boolean visibleToScripts(String className) {
						return false;
					}
				});
		    	
				Scriptable scope = cx.initStandardObjects();
		    	ScriptableObject.deleteProperty(scope, "Packages");
		    	ScriptableObject.deleteProperty(scope, "java");
		    	ScriptableObject.deleteProperty(scope, "javax");
		    	ScriptableObject.deleteProperty(scope, "org");
		    	ScriptableObject.deleteProperty(scope, "com");
		    	ScriptableObject.deleteProperty(scope, "edu");
		    	ScriptableObject.deleteProperty(scope, "net");
		    	ScriptableObject.deleteProperty(scope, "getClass");
		    	ScriptableObject.deleteProperty(scope, "JavaAdapter");
		    	ScriptableObject.deleteProperty(scope, "JavaImporter");
		 
		    	cx.evaluateString(scope, scriptText, "doit:", 1, null);	
		    	
		    	Object scriptResult = scope.get("html", scope);
		    	if (scriptResult != Scriptable.NOT_FOUND) 
		    		html = Context.toString(scriptResult);		
			}
			
			if (html != null)
			{
				Document docScriptResult = Jsoup.parse(html);
				Elements params =  docScriptResult.getElementsByTag("param");
				
				for (Element param : params)
				{
					String name = param.attr("name");
					if (name.equalsIgnoreCase("URL"))
					{
						resultUrl = param.attr("value");			
						Log.d("sinffer", "Url Base is " + resultUrl);	
						if (mProtocol != null)
						{
							// keep the character before "//" (the ':') and swap the scheme
							int pos = resultUrl.indexOf("//");
							String newprotocol = mProtocol;
							newprotocol += resultUrl.substring(pos-1);
							resultUrl = newprotocol;
							Log.d("sinffer", "Url is " + resultUrl);
						}
							
						// Only the first URL param counts.
						break;
					}
				}	
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			Context.exit();
		}
		
		return resultUrl;
	}	
}
