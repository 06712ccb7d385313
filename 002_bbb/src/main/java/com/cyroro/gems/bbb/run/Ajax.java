package com.cyroro.gems.bbb.run;

import com.cyroro.gems.bbb.ut.DF;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.utl.CU;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ajax builds the JSON reply for an in-progress AJAX request.
 */
public class Ajax {
	/**
	 * Request in progress. The block-name constructor leaves it null, so for such instances
	 * setQuit(Exception) adds no trap and loadDebugLines adds no DEBUG block.
	 */
	Req oR;
	JSONObject oJO; // the output being built
	/**
	 * Null until parseInput succeeds; isNull and getInputObj throw NullPointerException before
	 * then.
	 */
	JSONObject oIJ; // the parsed input
	boolean bBatch = false; // true provides short response for batch use
	String sStatus; // batch short response
	String sStatusMsg; // batch short response
	/**
	 * Milliseconds since the epoch; setGood reports the time elapsed since construction in
	 * status-ts.
	 */
	long mClockIn; // start time from new Date().getTime()

	/**
	 * Ajax instances must be instantiated with the "oR" of the in-progress
	 * request.
	 * 
	 * @param oR
	 */
	public Ajax(Req oR) {
		this.oR = oR;
		oJO = new JSONObject();
		mClockIn = new Date().getTime();
	}

	/**
	 * Converts standard CSV style args ("key=value;key=value") into valid
	 * JSON stored under the given block name. The resulting class is then
	 * used as a standalone result emitter...
	 * 
	 * @param sBlk
	 * @param sPropStr
	 */
	public Ajax(String sBlk, String sPropStr) {
		oJO = new JSONObject();
		mClockIn = new Date().getTime();
		JSONObject oJ = new JSONObject();
		// JSONObject rejects a null key, so a placeholder name is used instead.
		if (sBlk == null)
			sBlk = "NULL-KEY";

		try {
			if (sPropStr != null) {
				// Example: "a=1;b=x=y;=z;c" yields {"a":"1","b":"x=y"}. The value runs from the
				// first '=', "=z" has an empty key and "c" has no '=', so both are skipped. An
				// empty string yields an empty block.
				String sProps[] = sPropStr.split(";");
				int iMax = sProps.length;
				for (int i = 0; i < iMax; i++) {
					String sProp = sProps[i];
					int nIX = sProp.indexOf("=");
					if (nIX <= 0)
						continue; // skip entries without a key
					oJ.put(sProp.substring(0, nIX), sProp.substring(nIX + 1));
				}
				oJO.put(sBlk, oJ);
				// Return here so the NULL placeholder below is stored only when no property string
				// was given.
				return;
			}
			oJO.put(sBlk, JSONObject.NULL);
		} catch (Exception e) {
			setQuit("construct " + sBlk + ": " + sPropStr + " Exception:" + e);
		}
	}

	/**
	 * All of our ajax output is quite thorough and provides many details
	 * (errors, warnings, business info) to the client side, for diagnostic and
	 * interactive purposes. Sometimes it makes more sense for a batch caller
	 * to get much briefer, more summary info. This method triggers such
	 * behavior: status and message are kept and no reply is built.
	 * 
	 * @param bBatch
	 */
	public void setBatch(boolean bBatch) {
		this.bBatch = bBatch;
	}

	public String getStatus() {
		return sStatus;
	}

	public String getStatusMsg() {
		return sStatusMsg;
	}

	/**
	 * Need to give caller a way to test for null in the parsed input JSON. If
	 * not present, it is null. isNull is supported here as a proxy. The caller
	 * can check by: if (oA.isNull( "blkName" )) ....
	 * 
	 * @param sKey
	 * @return
	 */
	public boolean isNull(String sKey) {
		// True both for a missing key and for an explicit JSON null.
		return oIJ.isNull(sKey);
	}

	/**
	 * Need help when processing "parsed" JSON input as native JSONObject
	 * 
	 * @return
	 */
	public JSONObject getInput() {
		return oIJ;
	}

	/**
	 * Need help when nesting in "parsed" JSON input was a JSONObject; throws
	 * if the key is missing or not an object
	 * 
	 * @param sKey
	 * @return
	 */
	public JSONObject getInputObj(String sKey) throws Exception {
		return oIJ.getJSONObject(sKey);
	}

	/**
	 * Use abut like: boolean ok = parseInput( json ) after parsing, fetch obj
	 * using getInput()
	 * 
	 * @param sJsonStr
	 * @return
	 */
	public boolean parseInput(String sJsonStr) {
		try {
			// On failure oIJ keeps its previous value, which is null before the first successful
			// parse.
			oIJ = new JSONObject(sJsonStr);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Channel JSONObject to oJO JSON response object. The oJ must be a
	 * JSONObject constructed by caller. Package name can be anything you want.
	 * e.g. "logonResult" etc.
	 * 
	 * @param sBlk
	 * @param oJ
	 */
	public void addBlock(String sBlk, JSONObject oJ) {
		try {
			oJO.put(sBlk, oJ);
		} catch (Exception e) {
			setQuit("addBlock " + sBlk + ":" + oJ + " Exception:" + e);
		}
	}

	/**
	 * Channel JSONArray to oJO JSON response object. The oJA must be a
	 * JSONArray constructed by caller. Package name can be anything you want.
	 * e.g. "stock list" etc.
	 * 
	 * @param sBlk
	 * @param oJA
	 */
	public void addBlock(String sBlk, JSONArray oJA) {
		try {
			oJO.put(sBlk, oJA);
		} catch (Exception e) {
			setQuit("addBlock " + sBlk + ":" + oJA + " Exception:" + e);
		}
	}

	public void addBlock(String sBlk, String sJsonStr) {
		try {
			// The text is stored as a JSON string value, not parsed, so it appears quoted and
			// escaped in the reply.
			oJO.put(sBlk, sJsonStr);
		} catch (Exception e) {
			setQuit("addBlock " + sBlk + ":" + sJsonStr + " Exception:" + e);
		}
	}

	public void addBlockKey(String sBlk, String sKey, String sStr) {
		try {
			JSONObject oJ = null;
			// Creates the block on first use. If the key already holds something other than an
			// object (for example an array or string from addBlock), getJSONObject throws and the
			// reply turns into QUIT.
			if (oJO.isNull(sBlk)) {
				oJ = new JSONObject();
				oJO.put(sBlk, oJ);
			} else
				oJ = oJO.getJSONObject(sBlk);
			oJ.put(sKey, sStr);
		} catch (Exception e) {
			setQuit("addBlockKey " + sBlk + " " + sKey + ":" + sStr +
					" Exception:" + e);
		}
	}

	/**
	 * Drop a "good" message into our package
	 * 
	 * @param sMsg
	 */
	public String setGood(String sMsg) {
		// Batch mode records only status and message and returns null. Unlike the JSON path, a
		// later call overwrites an earlier status.
		if (bBatch) {
			sStatus = "GOOD";
			sStatusMsg = sMsg;
			return null;
		}
		try {
			// First status wins: a later good, fail or warn only adds its own message key. Only
			// setGood writes status-ts.
			if (oJO.isNull("status")) {
				oJO.put("status", "GOOD");
				oJO.put("status-message", sMsg);
				oJO.put("status-ts", CU.getPrettyTimeStamp() + " " + DF.execTime(new Date().getTime() - mClockIn));
			} else {
				// error or good message already set - cannot set status to good
				// here
				// - also check: setQuit, setFail, setWarn !!!
				oJO.put("status-message-good", sMsg);
			}
		} catch (Exception e) {
			setQuit("Cannot set good=" + sMsg + " " + e);
		}
		loadDebugLines();
		// Returns the whole reply as JSON text.
		return "" + oJO;
	}

	/**
	 * Drop a "fail" (input data is invalid) message into our package
	 * 
	 * @param sMsg
	 */
	public String setFail(String sMsg) {
		if (bBatch) {
			sStatus = "FAIL";
			sStatusMsg = sMsg;
			return null;
		}
		try {
			if (oJO.isNull("status")) {
				oJO.put("status", "FAIL");
				oJO.put("status-message", sMsg);
			} else {
				// error or good message already set - cannot set status to fail
				// here
				// - also check: setQuit, setFail, setGood !!!
				oJO.put("status-message-fail", sMsg);
			}
		} catch (Exception e) {
			setQuit("Cannot set fail=" + sMsg + " " + e);
		}
		loadDebugLines();
		return "" + oJO;
	}

	/**
	 * Drop a "warn" (retryable system failure) message into our package
	 * 
	 * @param sMsg
	 */
	public String setWarn(String sMsg) {
		if (bBatch) {
			sStatus = "WARN";
			sStatusMsg = sMsg;
			return null;
		}
		try {
			if (oJO.isNull("status")) {
				oJO.put("status", "WARN");
				oJO.put("status-message", sMsg);
			} else {
				// error or good message already set - cannot set status to warn
				// here
				// - also check: setQuit, setFail, setGood !!!
				oJO.put("status-message-warn", sMsg);
			}
		} catch (Exception e) {
			setQuit("Cannot set warn=" + sMsg + " " + e);
		}
		loadDebugLines();
		return "" + oJO;
	}

	/**
	 * Call here to add the exception's trap lines to the reply and eject a
	 * quit message
	 * 
	 * @param e
	 *            exception
	 * @return String the output variable (converted to string)
	 */
	public String setQuit(Exception e) {
		try {
			// Trap lines are added even in batch mode, where no reply is returned. A failure here
			// is dropped so the quit status below is still set.
			String sTrapLines = oR.convertTrapToString(e);
			oJO.put("trap", sTrapLines);
		} catch (Exception ex) {
			// ignore this result, we actually have the original exception to
			// worry about
		}
		return setQuit("QUIT:" + 
				e);
	}

	/**
	 * Drop a "quit" message into our package
	 * 
	 * @param sMsg
	 */
	public String setQuit(String sMsg) {
		if (bBatch) {
			sStatus = "QUIT";
			sStatusMsg = sMsg;
			return null;
		}
		try {
			// Unlike the other setters, quit always overwrites status and status-message, so it
			// wins over any earlier outcome.
			oJO.put("status", "QUIT");
			oJO.put("status-message", sMsg);
		} catch (Exception e) {
		}
		loadDebugLines();
		return "" + oJO;
	}

	/**
	 * If present debug lines in our request buffer, load them for system
	 * testing and diagnostic aids
	 */
	private void loadDebugLines() {
		try {
			// Any failure here, including a null oR, just leaves the DEBUG block out.
			if (!oR.isLogging())
				return;
			int nLines = oR.getLogLinesCount();
			if (nLines == 0)
				return;
			String sLogLines = oR.getLogLinesV2();
			if (sLogLines.length() == 0)
				return;
			// The reported count is one more than the buffered count, e.g. 4 buffered lines report
			// 5.
			nLines++;

			JSONObject oJ = new JSONObject();
			oJ.put("loglines", sLogLines + "------ " + nLines + " debug lines loaded by Gems Server ---------\r\n");
			oJ.put("logcount", "" + nLines); // # of lines
			// Replaced on every status call, so it holds the log as of the latest call.
			oJO.put("DEBUG", oJ);
		} catch (Exception e) {
		}
	}
}
