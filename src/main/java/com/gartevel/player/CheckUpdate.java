/*
 * Downloads an update XML from BASE_URL on a background thread and reads it in one of two modes
 * chosen by checkNewVersion. In version-check mode it keeps the market and direct URLs of a newer
 * version and a change log picked by country. In codec mode it collects codec URLs by architecture
 * once the installed version's entry is found. When parsing ends, one result code is sent to the
 * Handler, and the caller then reads the results through the getters.
 */
package com.gartevel.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CheckUpdate {
    /**
     * Result codes sent as empty messages to the handler given to the constructor.
     */
    public static final int MSG_HAS_NEW_VERSION = 0x1020;
    public static final int MSG_NO_NEW_VERSION = 0x1021;
    public static final int MSG_NETWORK_ERROR = 0x1022;

    private final static String UPDATE_XML_NAME = "update_daroonplayer.xml";

    private Context mContext = null;
    private Thread mThreadGetUpdateXml = null;
    private int mCurrentVersionCode = 0;
    private String mUpdateUrlMarket = null;
    private String mUpdateUrlDirect = null;
    private String mChangeLog = null;
    private Handler mHandler = null;
    /**
     * True selects version-check parsing; false selects codec-list parsing.
     */
    private boolean mIsCheckNewVersion = false;
    /**
     * Architecture name mapped to a full codec URL; it is filled only in codec mode.
     */
    private HashMap<String, String> mCodecs = new HashMap<String, String>();

    public CheckUpdate(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Returns at once; each call starts a new thread. If the package lookup fails, the installed
     * version code stays 0.
     */
    public void checkNewVersion(boolean validateVersion) {
        mIsCheckNewVersion = validateVersion;
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            mCurrentVersionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mThreadGetUpdateXml = new Thread(mGetUpdateXml);
        mThreadGetUpdateXml.start();
    }

    public String getCodecUrl(String arch) {
        return mCodecs.get(arch);
    }

    public String getUpdateUrl(boolean bMarket) {
        return bMarket ? mUpdateUrlMarket : mUpdateUrlDirect;
    }

    public String getChangeLog() {
        return mChangeLog;
    }

    private Runnable mGetUpdateXml = new Runnable() {
        @Override
        public void run() {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet();
                // The file name is appended to BASE_URL with a "/" separator.
                URI url = new URI(Constants.BASE_URL + "/" + UPDATE_XML_NAME);
                request.setURI(url);
                HttpResponse response;
                response = client.execute(request);
                InputStream xmlStream = response.getEntity().getContent();
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setValidating(false);
                XmlPullParser xmlParser = factory.newPullParser();
                xmlParser.setInput(xmlStream, null);

                String countryCode = mContext.getResources().getConfiguration().locale
                        .getCountry().toLowerCase();
                boolean bFound = false;
                boolean bGetCountryCode = false;
                boolean bMatchedCountryCode = false;
                // line of the last codec tag; codec tags must be on consecutive lines
                int lastCodecLine = -1;

                // nextToken is used because it also reports CDSECT tokens, which carry the change
                // log. Setting eventType to END_DOCUMENT and continuing ends the loop early
                // without reading on.
                for (int eventType = xmlParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;) {
                    if (mIsCheckNewVersion) {
                        switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Every version tag newer than the installed one overwrites both URLs.
                            // Example: installed 10 with tags 11 then 12 keeps the URLs from 12.
                            if (xmlParser.getName().equals("version")) {
                                int latestVersionCode = Integer
                                        .parseInt(xmlParser.getAttributeValue(
                                                null, "version_code"));
                                if (latestVersionCode > mCurrentVersionCode) {
                                    mUpdateUrlMarket = xmlParser
                                            .getAttributeValue(null,
                                                    "url_market");
                                    mUpdateUrlDirect = xmlParser
                                            .getAttributeValue(null,
                                                    "url_direct");

                                    bFound = true;
                                }
                            } else if (bFound
                                    && xmlParser.getName().equals("change_log")) {
                                // Change logs count only after a newer version is found, and they
                                // match the device's lower-case country or "us".
                                String touchedCountryCode = xmlParser
                                        .getAttributeValue(null, "country_code");
                                if (touchedCountryCode.equals(countryCode)
                                        || touchedCountryCode.equals("us")) {
                                    bMatchedCountryCode = true;
                                }
                            }

                            break;
                        case XmlPullParser.CDSECT:
                            // The first CDATA section after a match becomes the change log and
                            // ends parsing.
                            if (bMatchedCountryCode && !bGetCountryCode) {
                                mChangeLog = xmlParser.getText();
                                eventType = XmlPullParser.END_DOCUMENT;
                                continue;
                            }
                        }
                    } else {
                        switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // bFound is set when a version tag equals the installed code and is
                            // never cleared afterwards.
                            if (xmlParser.getName().equals("version")) {
                                String current = xmlParser.getAttributeValue(
                                        null, "version_code");
                                if (!bFound) {
                                    if (Integer.parseInt(current) == mCurrentVersionCode) {
                                        bFound = true;
                                    } else {
                                        bFound = false;
                                    }
                                }
                            } else if (bFound
                                    && xmlParser.getName().equals("codec")) {
                                int lineNumber = xmlParser.getLineNumber();
                                if (lastCodecLine < 0) {
                                    lastCodecLine = lineNumber;
                                } else {
                                    if (lineNumber != lastCodecLine + 1) {
                                        eventType = XmlPullParser.END_DOCUMENT;
                                        continue;
                                    }
                                    lastCodecLine = lineNumber;
                                }

                                String arch = xmlParser.getAttributeValue(null,
                                        "arch");
                                // No separator is added here, so the url attribute is joined
                                // directly onto BASE_URL.
                                String codecUrl = Constants.BASE_URL
                                        + xmlParser
                                                .getAttributeValue(null, "url");
                                mCodecs.put(arch, codecUrl);
                            }

                            break;
                        }
                    }

                    eventType = xmlParser.nextToken();
                }
                xmlStream.close();
                client.getConnectionManager().shutdown();

                // In both modes bFound sends MSG_HAS_NEW_VERSION; in codec mode it means the
                // installed version's entry was found.
                mHandler.sendEmptyMessage(bFound ? MSG_HAS_NEW_VERSION
                        : MSG_NO_NEW_VERSION);
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
            }
        }
    };
}
