/*
 * Queries and configures a camera over HTTP, one GET per call to the address from
 * Util.getDeciceIP() with custom=1 and a cmd number in the query. Each method fetches the reply
 * body through httpConnection, parses the XML with parser into a ParseResult, and turns its
 * Status, Value or String into a return value, with null for no reply, unparsable XML or an
 * unexpected code. setResolution and setAutoRecording wrap their request between a cmd 2015 par=0
 * and a cmd 2015 par=1 request sent through setSetting. Menu replies for cmd 3031 become a TreeMap
 * from each Cmd to an ordered map of option index to Id. All state lives in the device, since
 * every method is static and the class has no instance fields.
 */
package com.cyteno.intercomcamera.service;

import com.ntk.util.FileItem;
import com.ntk.util.ParseResult;
import com.ntk.util.Util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServiceNova {
	/**
	 * Created eagerly when the class loads; the instance carries no fields, so getInstance only
	 * hands out a shared object and the static methods work without it.
	 */
	private static ServiceNova serviceNova = new ServiceNova();

	public static ServiceNova getInstance() {
		return serviceNova;
	}

	private ServiceNova() {
	}

	/**
	 * Returned by the setters when the device answered with Status "0"; every failure path in
	 * those setters returns null instead.
	 */
	public static final String Success = "success";

	/**
	 * Codes in the Value of the cmd 3019 reply; getBatteryStatus maps them to percentage strings,
	 * with the charging code mapped to "300".
	 */
	public static final String BatteryStatus_FULL = "0";
	public static final String BatteryStatus_MED = "1";
	public static final String BatteryStatus_LOW = "2";
	public static final String BatteryStatus_EMPTY = "3";
	public static final String BatteryStatus_Exhausted = "4";
	public static final String BatteryStatus_CHARGE = "5";

	/**
	 * Returns the Value of the cmd 3037 reply without checking Status, so a reply whose Status is
	 * not "0" still yields whatever Value it carried.
	 */
	public static String getCameraMod() {
		String response = httpConnection("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3037");
		if (response == null) {
			return null;
		}
		ParseResult parseResult = parser(response);
		if (parseResult == null) {
			return null;
		}
		return parseResult.getValue();
	}

	/**
	 * Only codes "0" to "4" have labels; any other code, or a null from getCameraMod, returns
	 * null.
	 */
	public static String getCameraModToText() {
		String mode = getCameraMod();
		if (mode != null) {
			switch (mode) {
				case "0":
					return "Standby";
				case "1":
					return "Recording";
				case "2":
					return "Preview Stop";
				case "3":
					return "PlayBack Mode";
				case "4":
					return "Photo Mode";
			}
		}

		return null;
	}

	/**
	 * Unlike getCameraMod, the Value is returned only when Status is "0".
	 */
	public static String getRecTime() {
		String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=2016";

		String response = httpConnection(path);
		if (response == null) {
			return null;
		}
		ParseResult parseResult = parser(response);
		if (parseResult != null && "0".equals(parseResult.getStatus())) {
			return parseResult.getValue();
		} else {
			return null;
		}
	}

	/**
	 * The version is read from the reply's String element rather than Value, and only when Status
	 * is "0".
	 */
	public static String getFWVersion() {
		String response = httpConnection("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3012");
		if (response == null) {
			return null;
		}
		ParseResult parseResult = parser(response);
		if (parseResult == null) {
			return null;
		}
		if ("0".equals(parseResult.getStatus())) {
			return parseResult.getString();
		} else {
			return null;
		}
	}

	public static String recordControl(String types) {
		// Integer.valueOf rejects non-numeric input with NumberFormatException before any request
		// is made, and normalises the text, so "01" is sent as par=1.
		String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=2001&par=" + Integer.valueOf(types);

		String response = httpConnection(path);
		if (response == null) {
			return null;
		}
		ParseResult parseResult = parser(response);
		if (parseResult != null && "0".equals(parseResult.getStatus())) {
			return Success;
		} else {
			return null;
		}
	}

	/**
	 * The setting is always re-enabled through setSetting(true) on both the no-reply path and the
	 * parsed path, so the device is not left with cmd 2015 at par=0 when this returns normally.
	 */
	public static String setResolution(String types) {
		// The cmd 2015 par=0 request is sent first and the par=1 request only after the reply has
		// been parsed, or failed to come, so the resolution change is bracketed by the two. Both
		// results are ignored.
		setSetting(false);
		String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=2002&par=" + Integer.valueOf(types);

		String response = httpConnection(path);
		if (response == null) {
			setSetting(true);
			return null;
		}
		ParseResult parseResult = parser(response);
		// Runs before the status check so that a failed or unparsable reply still sends the par=1
		// request.
		setSetting(true);
		if (parseResult != null && "0".equals(parseResult.getStatus())) {
			return Success;
		} else {
			return null;
		}
	}

	public static String setCaptureSize(String types) {
		String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=1002&par=" + Integer.valueOf(types);

		String response = httpConnection(path);
		if (response == null) {
			return null;
		}
		ParseResult parseResult = parser(response);
		if (parseResult != null && "0".equals(parseResult.getStatus())) {
			return Success;
		} else {
			return null;
		}
	}

	/**
	 * Takes an int, so the value goes into the query unchanged with no parsing step.
	 */
	public static String setVideoQuality(int types) {
		String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=2025&par=" + types;

		String response = httpConnection(path);
		if (response == null) {
			return null;
		}
		ParseResult parseResult = parser(response);
		if (parseResult != null && "0".equals(parseResult.getStatus())) {
			return Success;
		} else {
			return null;
		}
	}

	public static String setEV(String types) {
		String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=2005&par=" + Integer.valueOf(types);

		String response = httpConnection(path);
		if (response == null) {
			return null;
		}
		ParseResult parseResult = parser(response);
		if (parseResult != null && "0".equals(parseResult.getStatus())) {
			return Success;
		} else {
			return null;
		}
	}

	/**
	 * Both branches send cmd 2012 inside the same cmd 2015 par=0 and par=1 bracket; false sends
	 * par=0 and true sends par=1.
	 */
	public static String setAutoRecording(boolean types) {
		if (types == false) {
			setSetting(false);

			String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=2012&par=0";
			String response = httpConnection(path);
			if (response == null) {
				setSetting(true);
				return null;
			}
			ParseResult parseResult = parser(response);
			setSetting(true);
			// An empty success branch falls through to the shared return of Success at the end.
			if (parseResult != null && "0".equals(parseResult.getStatus())) {
			} else {
				return null;
			}
		} else {
			setSetting(false);

			String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=2012&par=1";
			String response = httpConnection(path);
			if (response == null) {
				setSetting(true);
				return null;
			}
			ParseResult parseResult = parser(response);
			setSetting(true);
			if (parseResult != null && "0".equals(parseResult.getStatus())) {
			} else {
				return null;
			}

			setSetting(true);
		}

		return Success;
	}

	/**
	 * false sends cmd 2015 par=0 and true sends par=1; Success only when the reply parses and its
	 * Status is "0".
	 */
	public static String setSetting(boolean isSetting) {
		String response;
		if (isSetting == false) {
			String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=2015&par=0";
			response = httpConnection(path);
		} else {
			String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=2015&par=1";
			response = httpConnection(path);
		}

		if (response == null) {
			return null;
		}
		ParseResult parseResult = parser(response);
		if (parseResult != null && "0".equals(parseResult.getStatus())) {
			return Success;
		} else {
			return null;
		}
	}

	/**
	 * Returns the raw XML; passed to parser, a Function holding several Cmd elements ends up in
	 * the device status map of Cmd to Status.
	 */
	public static String getDeviceStatus() {
		String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=3014";
		return httpConnection(path);
	}

	/**
	 * Value "0" maps to "NONE" and "1" to "READY"; Status is not checked.
	 */
	public static String getSDStatus(){
		String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=3024";
		String response = httpConnection(path);

		if (response==null){ return null; }

		ParseResult parseResult = parser(response);
		if(parseResult == null){
			return null;
		}

		String status = parseResult.getValue();

		// Any value other than "0" or "1", or none, is reported as "ERROR".
		if("0".equals(status)){
			return "NONE";
		}
		else if("1".equals(status)){
			return "READY";
		}

		return "ERROR";
	}

	/*
	* 현재 카메라 status
	* */
	public static String getCameraStatus() {
		// Returns the Value of cmd 3002 with no Status check, or null when there is no reply or
		// the XML fails to parse.
		String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=3002";
		String response = httpConnection(path);

		if (response == null) {
			return null;
		}

		ParseResult parseResult = parser(response);
		return parseResult == null ? null : parseResult.getValue();
	}

	/**
	 * Fetches the cmd 3031 menu and builds the same map as itemListToTree, but only the three
	 * checked parse exceptions are caught and logged, so a runtime failure such as a non-numeric
	 * Index propagates to the caller.
	 */
	@SuppressWarnings("WeakerAccess")
	public static TreeMap getFileItem() {
		String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=3031&str=11223344";

		String response = httpConnection(path);
		if (response == null) {
			return null;
		}

		TreeMap menuItem = new TreeMap();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations so no external entities get resolved
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			StringReader sr = new StringReader(response);
			InputSource is = new InputSource(sr);
			Document doc = db.parse(is);

			NodeList nodelist = doc.getElementsByTagName("Item");
			if (nodelist.getLength() > 0) {
				for (int i = 0; i < nodelist.getLength(); i++) {
					// One map per Item collects the options of all its MenuList elements, so a
					// repeated index in a later MenuList overwrites the earlier Id.
					TreeMap tm = new TreeMap();
					Element e = (Element) nodelist.item(i);
					NodeList nodelist2 = e.getElementsByTagName("MenuList");
					if (nodelist2.getLength() > 0) {
						for (int j = 0; j < nodelist2.getLength(); j++) {
							Element e2 = (Element) nodelist2.item(j);

							NodeList nodelist3 = e2.getElementsByTagName("Option");
							if (nodelist3.getLength() > 0) {
								for (int k = 0; k < nodelist3.getLength(); k++) {
									// Index and Id are paired by position k, with the count taken
									// from the Option elements. Indexes below 10 get a leading
									// zero, so "3" becomes "03" and sorts before "12" in the
									// string-keyed TreeMap.
									if (Integer.valueOf(e2.getElementsByTagName("Index").item(k).getTextContent()) >= 10) {
										tm.put(e2.getElementsByTagName("Index").item(k).getTextContent(), e2.getElementsByTagName("Id").item(k).getTextContent());
									} else {
										tm.put("0" + e2.getElementsByTagName("Index").item(k).getTextContent(), e2.getElementsByTagName("Id").item(k).getTextContent());
									}
								}
							}
						}
					}
					// The Cmd is looked up across the whole document by the Item's position,
					// pairing the i-th Cmd with the i-th Item; a repeated Cmd replaces the earlier
					// map.
					menuItem.put(doc.getElementsByTagName("Cmd").item(i).getTextContent(), tm);
				}
			}
			// An empty map comes back when the reply has no Item elements.
			return menuItem;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A missing Value or any code outside the six constants returns null.
	 */
	public static String getBatteryStatus(){
		String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=3019";
		String response = httpConnection(path);
		if (response == null) {
			return null;
		}

		ParseResult parseResult = parser(response);
		if (parseResult == null || parseResult.getValue() == null) {
			return null;
		}
		String batteryStatus = parseResult.getValue();

		switch (batteryStatus)
		{
			case BatteryStatus_FULL:
				return "100";
			case BatteryStatus_MED:
				return "75";
			case BatteryStatus_LOW:
				return "50";
			case BatteryStatus_EMPTY:
				return "25";
			case BatteryStatus_Exhausted:
				return "0";
			case BatteryStatus_CHARGE:
				return "300";
		}
		return null;
	}

	/**
	 * Returns the raw cmd 3031 XML; itemListToTree turns it into the menu map without a second
	 * request.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public static String getMenuItemList() {
		String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=3031&str=11223344";

		return httpConnection(path);
	}

	/**
	 * Same map as getFileItem, built from XML already in hand; any exception, checked or runtime,
	 * turns into a null return.
	 */
	public static TreeMap itemListToTree(String xml) {
		TreeMap menuItem = new TreeMap();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations so no external entities get resolved
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			StringReader sr = new StringReader(xml);
			InputSource is = new InputSource(sr);
			Document doc = db.parse(is);

			NodeList nodelist = doc.getElementsByTagName("Item");
			if (nodelist.getLength() > 0) {
				for (int i = 0; i < nodelist.getLength(); i++) {
					TreeMap tm = new TreeMap();
					Element e = (Element) nodelist.item(i);
					NodeList nodelist2 = e.getElementsByTagName("MenuList");
					if (nodelist2.getLength() > 0) {
						for (int j = 0; j < nodelist2.getLength(); j++) {
							Element e2 = (Element) nodelist2.item(j);

							NodeList nodelist3 = e2.getElementsByTagName("Option");
							if (nodelist3.getLength() > 0) {
								for (int k = 0; k < nodelist3.getLength(); k++) {
									if (Integer.valueOf(e2.getElementsByTagName("Index").item(k).getTextContent()) >= 10) {
										tm.put(e2.getElementsByTagName("Index").item(k).getTextContent(), e2.getElementsByTagName("Id").item(k).getTextContent());
									} else {
										tm.put("0" + e2.getElementsByTagName("Index").item(k).getTextContent(), e2.getElementsByTagName("Id").item(k).getTextContent());
									}
								}
							}
						}
					}
					menuItem.put(doc.getElementsByTagName("Cmd").item(i).getTextContent(), tm);
				}
			}
		} catch (Exception e) {
			return null;
		}

		return menuItem;
	}

	@SuppressWarnings("UnusedReturnValue")
	public static String getWifiInfo() {
		// getSSID and getPassphrase each make their own request for this same cmd 3029 rather than
		// reusing this reply.
		String url = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=3029";
		return httpConnection(url);
	}

	/**
	 * parser only reads SSID inside LIST elements, so a reply without LIST gives null here.
	 */
	public static String getSSID() {
		String url = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=3029";
		String response = httpConnection(url);
		if (response == null) {
			return null;
		}

		ParseResult parseResult = parser(response);
		if (parseResult == null || parseResult.getSSID() == null) {
			return null;
		}

		return parseResult.getSSID();
	}

	public static String getPassphrase() {
		String url = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=3029";
		String response = httpConnection(url);
		if (response == null) {
			return null;
		}

		ParseResult parseResult = parser(response);
		if (parseResult == null || parseResult.getPASSPHRASE() == null) {
			return null;
		}

		return parseResult.getPASSPHRASE();
	}

	/*
	 * httpConnection(String url)
	 * http 통신하여 response 값 get 하기
	 *
	 * */
	public static String httpConnection(final String url) {
		// A new client is built per call with 10000 ms connect and socket read timeouts, so a call
		// blocks for at most about that long while connecting or between reads.
		DefaultHttpClient httpClient = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpGet httpget = new HttpGet(url);
			httpClient = new DefaultHttpClient(httpParameters);
			// The HTTP status code is not checked, so any response body is returned as it is.
			HttpResponse response = httpClient.execute(httpget);
			HttpEntity entity = response.getEntity(); // response entity(본문)

			if (entity != null) {
				// UTF-8 is used to decode the body when the entity declares no charset.
				return EntityUtils.toString(entity, "UTF-8");
			}
		} catch (Exception e) {
		} finally {
			// Each request has its own client, so its connections are closed with it.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		// Reached when the reply has no entity or any exception was thrown during the request,
		// both of which the callers see as null.
		return null;
	}

	/*
	 * parser()
	 * http 통신하여 얻은 response xml 값 parser
	 * */
	public static ParseResult parser(String xml) {
		// A null input returns null; otherwise the result is built from either LIST or Function
		// elements, never both.
		ParseResult parseResult = new ParseResult();
		if (xml == null) {
			return null;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations so no external entities get resolved
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			StringReader sr = new StringReader(xml);
			InputSource is = new InputSource(sr);
			Document doc = db.parse(is);

			NodeList nodelist = doc.getElementsByTagName("Function");
			NodeList listNodes = doc.getElementsByTagName("LIST");

			// When any LIST element exists the Function elements are ignored and the result is
			// returned after the LIST pass.
			if (listNodes.getLength() > 0) {

				for (int i = 0; i < listNodes.getLength(); i++) {
					Node node = listNodes.item(i);

					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element e = (Element) node;

						NodeList nameNodes = e.getElementsByTagName("Name");
						if (nameNodes.getLength() > 0) {
							ArrayList<String> infoList = new ArrayList<>();
							ArrayList<String> indexList = new ArrayList<>();

							//remove not RecInfoList item
							for (int j = 0; j < nameNodes.getLength(); j++) {
								// Type, Name and Index are paired by position j, and only entries
								// of Type "4" are kept.
								if(e.getElementsByTagName("Type").item(j).getTextContent().equals("4")){//REC
									infoList.add(e.getElementsByTagName("Name").item(j).getTextContent());
									indexList.add(e.getElementsByTagName("Index").item(j).getTextContent());
								}
							}

							parseResult.setRecIndexList(indexList);
							parseResult.setRecInfoList(infoList);
						}
						// Each FileItem takes the j-th NAME, FPATH, SIZE, TIMECODE and TIME, with
						// the count set by NAME; the upper-case NAME is a different tag from the
						// Name read above.
						if (e.getElementsByTagName("ALLFile").getLength() > 0) {
							ArrayList<FileItem> fileItemList = new ArrayList<>();

							NodeList fileNameNodes = e.getElementsByTagName("NAME");
							for (int j = 0; j < fileNameNodes.getLength(); j++) {
								fileItemList.add(new FileItem(
										e.getElementsByTagName("NAME").item(j).getTextContent(),
										e.getElementsByTagName("FPATH").item(j).getTextContent(),
										e.getElementsByTagName("SIZE").item(j).getTextContent(),
										e.getElementsByTagName("TIMECODE").item(j).getTextContent(),
										e.getElementsByTagName("TIME").item(j).getTextContent()
								));
							}

							parseResult.setFileItemList(fileItemList);
						}

						// Only the first SSID and PASSPHRASE in each LIST are read, and a later
						// LIST element overwrites values set by an earlier one.
						if (e.getElementsByTagName("SSID").item(0) != null) {
							parseResult.setSSID(e.getElementsByTagName("SSID").item(0).getTextContent());
						}

						if (e.getElementsByTagName("PASSPHRASE").item(0) != null) {
							parseResult.setPASSPHRASE(e.getElementsByTagName("PASSPHRASE").item(0).getTextContent());
						}

					}
				}
				return parseResult;
			}

			for (int i = 0; i < nodelist.getLength(); i++) {
				Node node = nodelist.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {

					Element e = (Element) node;
					NodeList nodelist2 = e.getElementsByTagName("Cmd");

					// A Function with zero or one Cmd fills the scalar fields, and a later
					// Function overwrites them; more Cmd elements build a map instead.
					if (nodelist2.getLength() <= 1) {
						if (e.getElementsByTagName("Cmd").item(0) != null) {
							parseResult.setCmd(e.getElementsByTagName("Cmd").item(0).getTextContent());
						}

						if (e.getElementsByTagName("Status").item(0) != null) {
							parseResult.setStatus(e.getElementsByTagName("Status").item(0).getTextContent());
						}

						if (e.getElementsByTagName("Value").item(0) != null) {
							parseResult.setValue(e.getElementsByTagName("Value").item(0).getTextContent());
						}

						if (e.getElementsByTagName("String").item(0) != null) {
							parseResult.setString(e.getElementsByTagName("String").item(0).getTextContent());
						}

					} else if (nodelist2.getLength() > 1) {
						HashMap<String, String> map = new HashMap<>();
						for (int j = 0; j < nodelist2.getLength(); j++) {
							// The j-th Cmd maps to the j-th Status, so a repeated Cmd keeps its
							// last Status.
							map.put(e.getElementsByTagName("Cmd").item(j).getTextContent(), e.getElementsByTagName("Status").item(j).getTextContent());
						}
						parseResult.setDeviceStatusMap(map);
					}
				}
			}

			return parseResult;
		} catch (Exception e) {
			// Malformed XML, or fewer positional elements than the loop counts so that item(j) is
			// null and getTextContent throws, both end here as null.
			return null;
		}
	}
}
