package com.cyroro.gems.server;

import com.cyroro.gems.logger.GemsSocketLogger;
import com.cyroro.gems.run.App;
import com.cyroro.gems.run.Cust;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Path;
import com.cyroro.gems.run.PathParse;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.run.Sess;
import com.cyroro.gems.run.Site;
import com.cyroro.gems.utl.CU;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * This servlet is the heart of the system. It's initialized by the servlet
 * container and then receives HTTP get/put/post requests. This servlet also
 * sets up and maintains the overall site configuration for all of GEMS and the
 * customer-specific applications. Each request instantiates its own Request
 * object of the class defined by the App. That request handles the request,
 * and returns the output (html, xml, or plain).
 */

public class Router extends HttpServlet {
	/** HTTP method code passed to doBoth */
	public final static int krGET = 1;
	/** HTTP method code passed to doBoth */
	public final static int krPOST = 2;
	/** HTTP method code passed to doBoth */
	public final static int krPUT = 3;

	/* -------------------------------------------------------------- */
	private static final long serialVersionUID = 4704327444396294027L;

	// instance...
	private static Router oThis = null;
	/** site configuration */
	private static Site oSite = null;

	/** if set use this instead of System.out for output */
	static Logger oALog = null;

	/** file separator character on this system */
	String sSep = File.separator + "";
	/** can do basic path parsing w/o a Site record */
	PathParse oPP = new PathParse();
	/** socket logger, if part of Cust GEMS */
	GemsSocketLogger oSLog = null;
	/** ClockIn for site being initialized after a Router load */
	long mInitClockIn = 0;

	/**
	 * Called once by the servlet container at servlet shutdown.
	 */
	public void destroy() {
		logmsg("Router id=" + hashCode() + " being destroyed");
	}

	// ----------------------------------------------------------------------
	/**
	 * This is the one method the Request framework uses to obtain the Router
	 * object. Every request thread uses this same Router's configuration
	 * object.
	 */
	public static Router getInstance() {
		return (oThis);
	}

	/** supports getInstance */
	public static Site getSite() {
		return (oSite);
	}

	// ----------------------------------------------------------------------
	/**
	 * Called by the servlet container on startup. This method loads the
	 * Cust/App/Page etc site description, either from siteLoad or by creating
	 * a new Site, and starts the socket logger if the GEMS Cust defines one.
	 * 
	 * @see #siteLoad
	 * @see #siteLoaded
	 */
	public void init(ServletConfig oCfg) throws ServletException {
		// Set before the Site is built, so getInstance already returns this Router while Site init
		// runs. A later init call replaces it.
		oThis = this; // save instance
		try {
			mInitClockIn = System.currentTimeMillis();
			logmsg("Router " + getClass().getName() + " initializing");
			// The default siteLoad returns null, so a new Site is built unless a subclass supplies
			// a cached one.
			oSite = siteLoad(oCfg); // use other initializer
			if (oSite != null)
				logmsg("Router " + getClass().getName() + " used cached Site configuration");
			else {
				oSite = new Site(oCfg, this);
				oSite.init(); // create/initialize
				// Runs only for a freshly built Site, never for one returned by siteLoad.
				siteLoaded(oCfg, oSite);
			}

			// ------- hook SocketLogger ----------
			Cust oCust = oSite.findCust("GEMS");
			if (oCust != null) {
				try {
					String sSockLogger = oCust.getParm("SocketLogger");
					if (sSockLogger != null) {
						// "use=<path>" starts a file logger. Slashes in the path become the
						// platform separator, e.g. "use=logs/run.log" becomes "logs\run.log" on
						// Windows, and port 0 is passed.
						if (sSockLogger.startsWith("use=")) {
							logmsg("FileLogger starting:" + sSockLogger);
							oSLog = new GemsSocketLogger(sSockLogger.substring(4).replace('/', File.separatorChar), 0);
						} else {
							logmsg("SockeLogger starting:" + sSockLogger);
							// expected form is host:port
							String[] sParts = sSockLogger.split(":");
							// A value without ":" throws ArrayIndexOutOfBoundsException and a
							// non-numeric port throws NumberFormatException. Both are caught
							// below, so startup continues without a socket logger.
							oSLog = new GemsSocketLogger(sParts[0], Integer.parseInt(sParts[1]));
						}
						oSLog.log("------------------ GEMS Run started ------------------");
						logmsg("Router SocketLogger started");
					} else
						logmsg("Router SocketLogger disabled");
				} catch (Exception e) {
					logmsg("Router SocketLogger start failed " + e);
				}
			}
		} catch (Exception e) {
			// record the failure so requests can report it
			logmsg("Router start failure " + e);
			e.printStackTrace();
			// If the failure came before a Site existed, a bare Site is created only to carry the
			// failure, which doBoth then reports.
			if (oSite == null)
				oSite = new Site(oCfg, this);
			oSite.setFail(e);
		}
	}

	/**
	 * If this method returns a non-null site, that's used as the
	 * site-dictionary, Otherwise a "new site" is initialized
	 */
	public Site siteLoad(ServletConfig oCfg) {
		return (null);
	}

	/**
	 * Called after a new site has been initialized. The default does nothing.
	 */
	public void siteLoaded(ServletConfig oCfg, Site oSite) {
	}

	// ----------------------------------------------------------------------
	/**
	 * Called from the client's HTTP GET method
	 */
	public void doGet(HttpServletRequest oReq, HttpServletResponse oRes) throws IOException, ServletException {
		doBoth(oReq, oRes, krGET);
	}

	/**
	 * Called from the client's HTTP POST method
	 */
	public void doPost(HttpServletRequest oReq, HttpServletResponse oRes) throws IOException, ServletException {
		doBoth(oReq, oRes, krPOST);
	}

	/**
	 * Called from the client's HTTP PUT method
	 */
	public void doPut(HttpServletRequest oReq, HttpServletResponse oRes) throws IOException, ServletException {
		doBoth(oReq, oRes, krPUT);
	}

	// ----------------------------------------------------------------------
	/**
	 * Method called by both qhen a {@link #doGet} or {@link #doPost} occurred.
	 * Here we call the {@link #processStandard} method. Any exception is
	 * wrapped into a ServletException along with the request log lines.
	 * 
	 * @see #processStandard
	 */
	public void doBoth(HttpServletRequest oReq, HttpServletResponse oRes, int nMethod) throws IOException, ServletException {
		String sReqPath = oReq.getServletPath();
		ArrayList oLog = new ArrayList();
		// Stays true for requests that are not logged here (ajax.log). processStandard then marks
		// the Req as lightweight.
		boolean bLightWeight = true; // cleared once the request has been logged

		// Both deltas are captured before the request runs and are handed to requestEnd together
		// with the finished Req.
		int nSiteDelta = oSite.getDelta();
		int nCacheDelta = getCacheDelta();
		try {
			/*
			 * only /gems, /r and /d are processed as requests
			 */
			if (sReqPath.equals("/gems") || sReqPath.equals("/r") || sReqPath.equals("/d")) {
				// A site that failed in init turns every /gems, /r and /d request into the error
				// page.
				if (oSite.getFail() != null) {
					sendResponseError(oRes, "Basic Site Load Error:" + oSite.getFail(), CU.getStackAsString(oSite.getFail()));
					return;
				}

				String sPathInfo = oReq.getRequestURI();

				// /gems and /r use the site's path parser,
				// otherwise use the basic parser
				Path.IPathParse oPP = this.oPP;
				if (sReqPath.equals("/gems") || sReqPath.equals("/r"))
					oPP = oSite.getPathParser();

				Path oPath = new Path(oPP, oSite, sPathInfo, null);

				Cust oCust = oSite.findCust(oPath.getCust());
				if (oCust != null) {
					// The character encoding must be set before getReqParms reads any parameter,
					// because the servlet container ignores it once parameters have been parsed.
					String sEncoding = oCust.getParm("Encoding");
					if (sEncoding != null)
						oReq.setCharacterEncoding(sEncoding);
				}

				oPath.oParms = getReqParms(oReq);

				// do not log a normal AJAX log request
				if (!sPathInfo.endsWith("ajax.log")) {
					StringBuffer oSB = new StringBuffer();
					oSB.append(">>>>> Request ");
					// nMethod indexes this array directly: krGET=1, krPOST=2 and krPUT=3, with
					// slot 0 unused. Any other value throws ArrayIndexOutOfBoundsException.
					String sMethod = new String[] { "", "GET", "POST", "PUT" }[nMethod];
					oSB.append(sMethod);
					oSB.append(": path=");
					oSB.append(sPathInfo);
					oSB.append(" ip=");
					oSB.append(oReq.getRemoteAddr());
					if (oPath != null && oPath.oParms != null) {
						oSB.append(" p=");
						oSB.append(oPath.oParms.size());
					}
					if (nMethod == Router.krPOST) {
						oSB.append(" postlen=");
						// For POST this logs the query string length as "postlen", or -1 when
						// there is no query string. It is not the body length.
						oSB.append((oReq.getQueryString() == null) ? "-1" : oReq.getQueryString().length() + "");
					} else {
						oSB.append(" url=");
						oSB.append(oReq.getQueryString());
					}

					String sMsg = oSB.toString();
					log(oLog, sMsg);
					log(sMsg);
					log4j(sMsg);
					bLightWeight = false;
				}
				Req oR = processStandard(oLog, oReq, oRes, oPath, oCust, nMethod, bLightWeight);
				// Skipped when processStandard throws, so requestEnd only sees requests that
				// completed.
				if (oR != null)
					requestEnd(nSiteDelta, oSite, nCacheDelta, oR);

			}

			/*
			 * dump the configuration
			 */
			if (sReqPath.equals("/r.sys"))
				dumpConfig(oReq, oRes);

		} catch (Exception e) {
			// The message carries every line collected in oLog for this request, so the
			// container's error report shows how far processing got.
			String sDesc = genGemsErrorMsg(oLog, e);
			throw new ServletException(sDesc, e);
		}
	}

	/**
	 * OPTIONAL, provides ability to time Dictionary cache management. The
	 * default returns -1.
	 */
	public int getCacheDelta() {
		return (-1);
	}

	/**
	 * OPTIONAL, provides a whole-page exit at the end of a request.
	 */
	public void requestEnd(int nSiteDelta, Site oSite, int nCacheDelta, Req oR) {

	}

	// ----------------------------------------------------------------------
	/** write log data on state of processing */
	public static void log(ArrayList<String> oLog, String sMsg) {
		oLog.add(sMsg);
	}

	public void log(String sMsg) {
		logmsg(sMsg);
	}

	/** write log data on state of processing */
	public void logmsg(String sMsg) {
		// Output goes to stdout until oALog is set.
		if (oALog == null)
			System.out.println(sMsg);
		else
			oALog.info(sMsg);
	}

	/** writes into the socket logger, if one was started */
	public void log4j(String sMsg) {
		// Does nothing unless init started a socket or file logger.
		if (oSLog != null)
			oSLog.log(sMsg);
	}

	// ----------------------------------------------------------------------
	/**
	 * Status was encountered at /gems, send response as status with text
	 */
	public void sendResponseError(HttpServletResponse oRes, String sError) throws Exception {
		// Always answers 404 with the text as the status message.
		oRes.sendError(HttpServletResponse.SC_NOT_FOUND, sError);
	}

	// ----------------------------------------------------------------------
	/**
	 * Error msg encountered at /GEMS, report it (which will set HTTPRC)
	 */
	public void sendResponseError(HttpServletResponse oRes, String sError, String sMsg) throws Exception {
		oRes.setContentType("text/html; charset=UTF-8");
		PrintWriter oW = oRes.getWriter();
		String sTitle = sError;
		oW.println("<html>");
		oW.println("<body>");
		oW.println("<head>");
		oW.println("<title>" + sTitle + "</title>");
		oW.println("</head>");
		oW.println("<body>");
		oW.println("<h3>" + sTitle + "</h3>");
		oW.println("<pre>");
		oW.println(sMsg);
		oW.println("</pre>");
		oW.println("</body>");
		oW.println("</html>");
		oRes.setStatus(HttpServletResponse.SC_NOT_FOUND);
	}

	// ----------------------------------------------------------------------
	/**
	 * When an error occurs, we generate the error message and attach the log
	 * lines attached to the original request.
	 */
	public String genGemsErrorMsg(ArrayList oLog, Exception e) {
		StringBuffer oSB = new StringBuffer();
		oSB.append("GemsError:" + e.getMessage() + "\r\n");
		// With no log list, only the first "GemsError:" line is returned. Lines end in CRLF.
		if (oLog == null)
			return (oSB.toString());

		oSB.append("----- Request Log Lines ----\r\n");
		int iMax = oLog.size();
		for (int i = 0; i < iMax; i++)
			oSB.append(((String) oLog.get(i)) + "\r\n");
		oSB.append("----- End of Log Lines ----\r\n");
		return (oSB.toString());
	}

	// ----------------------------------------------------------------------
	/**
	 * Write an HTML page describing the request, the path, the site and the
	 * system properties.
	 */
	public void dumpConfig(HttpServletRequest oReq, HttpServletResponse oRes) throws Exception {
		String sPathInfo = oReq.getRequestURI();
		// The config dump always uses the basic parser, whatever parser the site defines.
		Path oPath = new Path(oPP, oSite, oReq.getRequestURI(), getReqParms(oReq));

		Req oR = new Req();
		oR.init(this, oReq, oRes, oPath, System.currentTimeMillis(), "");
		oR.setTitle("Config for " + oSite.getID());

		ArrayList<String> oLst = new ArrayList<String>();
		oLst.add("PathInfo=" + CU.escHtml(sPathInfo) + "<br>");
		oLst.add("RequestURI=" + CU.escHtml(oReq.getRequestURI()) + "<br>");
		oLst.add("ServletPath=" + oReq.getServletPath() + "<br>");
		oLst.add("RemoteAddr=" + oReq.getRemoteAddr() + "<br>");
		oLst.add("RemoteHost=" + oReq.getRemoteHost() + "<br>");
		oLst.add("ServerName=" + oReq.getServerName() + "<br>");
		oLst.add("ServerPort=" + oReq.getServerPort() + "<br>");
		oLst.add("<br>");
		getHeaders(oLst, oReq);
		oLst.add(oPath.emit());
		oLst.add(oSite.emit());
		getSysProperties(oLst);

		genHtml(oR, oLst.toArray(new String[oLst.size()]));
	}

	// ----------------------------------------------------------------------
	void getHeaders(ArrayList<String> oLst, HttpServletRequest oReq) throws Exception {
		oLst.add("<b>Request Headers</b><br>");

		// ---- get headers ----
		Enumeration oE = oReq.getHeaderNames();
		while (oE.hasMoreElements()) {
			String sName = (String) oE.nextElement();
			String sValue = oReq.getHeader(sName);
			// Only the first value of each header is shown. Names and values are HTML-escaped.
			oLst.add(CU.escHtml(sName) + "=" + CU.escHtml(sValue) + "<br>");
		}
		oLst.add("<br>");
	}

	// ----------------------------------------------------------------------
	void getSysProperties(ArrayList<String> oLst) throws Exception {
		oLst.add("<b>SystemProperties</b><br>");

		// ---- get system properties ----
		Enumeration oE = System.getProperties().propertyNames();
		while (oE.hasMoreElements()) {
			String sName = (String) oE.nextElement();
			String sValue = System.getProperty(sName);
			oLst.add(sName + "=" + sValue + "<br>");
		}
		oLst.add("<br>");
	}

	// ----------------------------------------------------------------------
	/**
	 * Generate a simple HTML page with a pre-build set of output lines
	 */
	public void genHtml(Req oR, String[] sLines) throws Exception {
		ServletResponse oRes = oR.getRes();
		oRes.setContentType("text/html; charset=UTF-8");
		PrintWriter oW = oRes.getWriter();
		String sTitle = oR.getTitle();
		oW.println("<html>");
		oW.println("<body>");
		oW.println("<head>");
		oW.println("<title>" + sTitle + "</title>");
		oW.println("</head>");
		oW.println("<body>");
		oW.println("<h3>" + sTitle + "</h3>");
		int iMax = sLines.length;
		for (int i = 0; i < iMax; i++)
			oW.println(sLines[i]);
		oW.println("</body>");
		oW.println("</html>");
	}

	// ----------------------------------------------------------------------
	/**
	 * Write an exception to a trap file. This is kept as simple as possible,
	 * doing nothing but writing the trap to a file if possible, and only
	 * printing any exceptions encountered while writing it.
	 * 
	 * @see #convertTrap
	 * @see #getTrapID
	 */
	public void reportTrap(Exception e, HttpServletRequest oReq) {
		// Traps go into a "traps" directory two levels above the site's file base.
		String sTraps = oSite.getFileBase() + sSep + ".." + sSep + ".." + sSep + "traps";
		FileWriter oWrt = null;
		String sAt = "";

		try {
			sAt = CU.getISOTimeStamp();
			if (sTraps != null) {
				// write lines to trapfile
				String sFile = sTraps + sSep + sAt + "." + getTrapID() + ".trap";
				oWrt = new FileWriter(sFile);
				if (oReq != null) {
					String sPathInfo = oReq.getPathInfo();
					reportTrapLine(oWrt, "Trap during HTTP request:" + sPathInfo);
					String sQuery = oReq.getQueryString();
					if (sQuery != null) {
						// The query is URL-decoded as UTF-8 before it is written. A decoding
						// failure is caught below.
						sQuery = URLDecoder.decode(sQuery, "UTF8");
						reportTrapLine(oWrt, "QUERY:" + sQuery);
					}

				} else
					reportTrapLine(oWrt, "Trap during NON-REQUEST");
			}
		} catch (Exception e1) {
			// If the file could not be opened, oWrt stays null and the later writes do nothing, so
			// the trap only reaches stdout through this message.
			System.out.println("reportTrap failed(1):" + e1 + "/" + e);
		}
		// The stack is converted and written even when the header lines failed, as long as the
		// file opened.
		String sLine = convertTrap(e);
		reportTrapLine(oWrt, sLine);
		try {
			if (oWrt != null) {
				oWrt.close();
				oWrt = null;
			}
		} catch (Exception e1) {
			System.out.println("reportTrap failed(3):" + e1 + "/" + e);
		}
	} // reportTrap

	// ----------------------------------------------------------------------
	/**
	 * Trap conversion routine - this shows the main stack, then shows the
	 * individual target exception if there is one.
	 */

	public String convertTrap(Exception oE) {
		StringBuffer oSB = new StringBuffer();
		oSB.append(CU.getStackAsString(oE));

		// --- add the target exception -----
		if (oE instanceof InvocationTargetException) {
			Throwable oE1 = ((InvocationTargetException) oE).getTargetException();
			oSB.append("\nROOT Cause\n");
			if (oE1 instanceof Exception)
				oSB.append(CU.getStackAsString((Exception) oE1));
			else
				oSB.append("Throwable:" + oE1.getClass().getName() + " " + oE1);
		}
		return (oSB.toString());
	}

	// ----------------------------------------------------------------------
	/**
	 * Trap conversion routine - this shows the main stack, then shows the
	 * individual target exception if there is one.
	 */

	public String[] convertTrapAsStrings(Exception oE) {
		// Same content as convertTrap, but split into lines so each one can go through Req.log.
		ArrayList<String> oLst = new ArrayList<String>();
		String[] sLines = CU.getStackAsStrings(oE);
		int iMax = sLines.length;
		for (int i = 0; i < iMax; i++)
			oLst.add(sLines[i]);

		// --- add the target exception -----
		if (oE instanceof InvocationTargetException) {
			Throwable oE1 = ((InvocationTargetException) oE).getTargetException();
			oLst.add("ROOT Cause");
			if (oE1 instanceof Exception) {
				sLines = CU.getStackAsStrings((Exception) oE1);
				iMax = sLines.length;
				for (int i = 0; i < iMax; i++)
					oLst.add(sLines[i]);
			} else
				oLst.add("Throwable:" + oE1.getClass().getName() + " " + oE1);
		}
		return (oLst.toArray(new String[oLst.size()]));
	}

	// ----------------------------------------------------------------------
	/** write a line of trap data to the diskfile if possible */
	void reportTrapLine(FileWriter oWrt, String sLine) {
		if (oWrt == null)
			return; // no file, do nothing
		try {
			oWrt.write(sLine);
			oWrt.write("\n");
		} catch (Exception e1) {
			String s = "reportTrace failed(2):" + e1 + "/" + sLine;
			System.out.println(s + sLine);
		}
	} // reportTrapLine

	// ----------------------------------------------------------------------
	/** get a unique ID for including in Trap filename */
	String getTrapID() {
		return (Thread.currentThread().getName());
	}

	// -----------------------------------------------------------------------
	/**
	 * Format an execution time in ms as seconds with three decimal places.
	 */
	public static String execTime(long mMS) {
		// Zero or negative durations return "0.0s", which is the only result without three
		// decimals.
		if (mMS <= 0)
			return ("0.0s");

		int nSecs = (int) (mMS / 1000);
		// Worked example: 2045 ms gives nSecs 2 and nMS 1045, and substring(1) keeps "045", so the
		// result is "2.045s"; 7 ms gives "0.007s".
		int nMS = (int) ((mMS % 1000) + 1000); // leading 1 keeps the zero padding
		StringBuffer oSB = new StringBuffer();
		oSB.append(nSecs + "");
		oSB.append(".");
		oSB.append((nMS + "").substring(1));
		oSB.append("s");
		return (oSB.toString());
	} // execTime

	// ----------------------------------------------------------------------
	/**
	 * The basic GEMS request routine, called by both GET and POST. If there are
	 * any special paths defined they have already been handled by the doBoth
	 * calling method.
	 */
	Req processStandard(ArrayList oLog, HttpServletRequest oReq, HttpServletResponse oRes, Path oPath, Cust oCust, int nMethod,
			boolean bLightWeight)
			throws Exception {
		Req oR = null;
		String sStar = "";
		// The first request after init is timed from the start of init, so the site load time
		// counts against it and its end log line is starred; every later request is timed from its
		// own arrival.
		long mClockIn = mInitClockIn;
		if (mClockIn == 0)
			mClockIn = System.currentTimeMillis();
		else {
			// clock-in was done by init, flag that
			sStar = "*";
			// Cleared so that only one request ever picks up the init clock-in.
			mInitClockIn = 0;
		}

		try {

			// A path whose customer is not in the site fails here. Its message is later logged
			// through doBoth.
			if (oCust == null)
				throw CU.e("Lost Cust " + oPath.getCust());
			App oApp = oCust.findApp(oPath.getApp());
			if (oApp == null)
				throw CU.e("Lost App " + oPath.getApp() + " in " + oCust);

			String sClass = oApp.getReqClass();
			// An App without a request class is served by the base Req.
			Class oCls = Req.class;
			if (sClass != null)
				oCls = Class.forName(sClass);

			oR = makeReqObj(oCls, oReq, oRes, oPath, mClockIn, sStar);
			if (bLightWeight)
				oR.setLightWeight();

			oR.log("---------------\r\nReq:" + hashCode() + " "
					+ oR.getClassName() + " ip=" + oReq.getRemoteAddr()
					+ " ts=" + CU.getPrettyTimeStamp());

			if (nMethod != Router.krPOST) {
				if (oR.getSelfQuery() != null)
					oR.log("ReqParms:" + oR.getSelfQuery());
			}

			// development customers run verbose
			if (oCust.isDevp()) {
				oR.setVerbose(true);
				if (oR.bVerbose)
					oR.log("Path:" + oPath);
			}

			// try and find requested page
			Page oPage = oApp.findPage(oPath.getPage());
			// The "*" page is the catch-all for page names the App does not define.
			if (oPage == null)
				oPage = oApp.findPage("*");
			if (oPage == null)
				throw CU.e("Page " + oPath.getPage() + " not defined in " + oApp);

			oR.setContext(oLog, oCust, oApp, oPage);

			Sess oSess = oR.getSess(false);
			String sQStr = oR.getSelfQuery();
			if ((nMethod != Router.krPOST) && (sQStr != null))
				oR.log("Req.Query:" + sQStr);

			// -------- special code --------
			/*
			 * read in body of message if there is one, and keep it as the
			 * binary put buffer
			 */
			if ((nMethod == Router.krPOST) && (oReq.getContentLength() > 0)) {
				ByteArrayOutputStream oBAOS = new ByteArrayOutputStream(8192);
				InputStream oIS = oReq.getInputStream();
				oR.log("Reading PUT byte stream payload="
						+ oR.getReqParm("payload") + " content="
						+ oReq.getContentLength() + " type="
						+ oReq.getContentType());
				// Reads in 256-byte chunks until end of stream. The whole body is held in memory.
				for (;;) {
					byte[] oBuf = new byte[256];
					int nRC = oIS.read(oBuf); // can block
					if (nRC < 0) {
						oR.setPutBuffer(oBAOS.toByteArray());
						oR.log("PutBuffer " + oR.getPutBuffer().length + " bytes");
						oBAOS = null;
						break;
					}
					oBAOS.write(oBuf, 0, nRC);
				}
			} // if POST body

			// ---- DISPATCH to user code and return ----
			// dispatch could change the session, so reload it
			String sText = oApp.dispatch(oR, oPage, oPath);
			oSess = oR.getSess(false); // reload it

			// An unknown format still produces an HTML reply that names the format.
			switch (oR.getRespFmt()) {
				case Req.krHTML:
					genHTML(oR, sText);
					break;
				case Req.krXML:
					genXML(oR, sText);
					break;
				case Req.krPlain:
					genPlain(oR, sText);
					break;
				default:
					genHTML(oR, "Reponse format not known " + oR.getRespFmt());
					break;
			}

			oR.log("--------- Ending. "
					+ sStar
					+ "ta="

					+ execTime(System.currentTimeMillis() - oR.getClockIn())
					+ " srv=" + oR.getWarm() + " Fmt=" + oR.getRespFmt()
					+ " Sess=" + oSess);

		} catch (Exception e) {
			// Trap lines are added to the request log only when the Req is logging. The exception
			// is always rethrown so doBoth can wrap it.
			if (oR != null) {
				if (oR.isLogging()) {
					String[] sLines = convertTrapAsStrings(e);
					oR.log("============ !!! TRAP !!! ============");
					int iMax = sLines.length;
					for (int i = 0; i < iMax; i++)
						oR.log(sLines[i]);
				}
			}
			throw e;
		}
		return (oR);
	} // processStandard

	// ---------------------------------------------------------------------
	/**
	 * Generate an HTML reply to prepackaged data.
	 */
	public void genHTML(Req oR, String sMsg) throws Exception {
		// A null message writes nothing and sets no content type. The same applies to genXML and
		// genPlain.
		if (sMsg == null)
			return;
		ServletResponse oRes = oR.getRes();
		oRes.setContentType("text/html; charset=UTF-8");

		PrintWriter oW = oRes.getWriter();
		oW.print(sMsg);
	} // genHTML

	/**
	 * Generate an XML reply to prepackaged data.
	 */
	public void genXML(Req oR, String sMsg) throws Exception {
		if (sMsg == null)
			return;
		ServletResponse oRes = oR.getRes();
		oRes.setContentType("text/xml");
		PrintWriter oW = oRes.getWriter();

		oW.print(sMsg);
	}

	/**
	 * Generate a plain reply to prepackaged data.
	 */
	public void genPlain(Req oR, String sMsg) throws Exception {
		if (sMsg == null)
			return;
		ServletResponse oRes = oR.getRes();
		oRes.setContentType("application/x-www-form-urlencoded");
		oRes.setContentLength(sMsg.length());
		PrintWriter oW = oRes.getWriter();

		oW.print(sMsg);
	}

	// ---------------------------------------------------------------------
	/**
	 * Unless an override does something else, the default is to create an
	 * instance of the given Req class for processing this request.
	 */
	public Req makeReqObj(
			Class oCls,
			HttpServletRequest oReq, HttpServletResponse oRes,
			Path oPath, long mClockIn, String sStar) throws Exception {
		// The class must be a Req subclass with an accessible no-argument constructor. Otherwise
		// this throws ClassCastException or an instantiation error.
		Req oR = (Req) oCls.newInstance();
		oR.init(this, oReq, oRes, oPath, mClockIn, sStar);
		return (oR);
	}

	// ---------------------------------------------------------------------
	/**
	 * Return a Map containing the names/values of the input parms for this
	 * request.
	 */
	public HashMap getReqParms(HttpServletRequest oReq) throws Exception {
		HashMap<String, String> oMap = new HashMap<String, String>();
		Enumeration oE = oReq.getParameterNames();
		while (oE.hasMoreElements()) {
			String sKey = (String) oE.nextElement();
			// getParameter returns only the first value, so repeated parameters keep just their
			// first value.
			String sVal = oReq.getParameter(sKey);
			oMap.put(sKey, sVal);
		}
		return (oMap);
	}

	// ---------------------------------------------------------------------------------------------------
	/**
	 * Return the user session for this user. A new Sess is created with the
	 * provided sess-binding-listener oListen and a key derived from the request
	 * class name; an existing one is re-primed.
	 */
	public Sess getSession(HttpServletRequest oReq, HttpSessionBindingListener oListen, Req oR, boolean bCreate) throws Exception {
		// With bCreate false and no existing session, the result is null.
		HttpSession oHS = oReq.getSession(bCreate);
		if (oHS == null)
			return (null);

		// just use class name as all equal
		String sSessKey = "Session." + oReq.getClass().getName();

		Sess oS = (Sess) oHS.getAttribute(sSessKey);
		if (oS == null)
			oS = new Sess(oHS.getId(), oListen, oHS, sSessKey);
		else
			oS.prime(oHS, sSessKey); // re-arm binding
		// The visit counter is incremented on every call, for new and existing Sess objects alike.
		oS.incVisit();
		return (oS);
	} // getSession

} // class Router
