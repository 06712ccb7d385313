/*
 * Builds email messages with JavaMail and sends them either at once on the caller's thread or
 * later through a background worker thread. A GemsMail carries the request, the body texts and the
 * sender. sendEmail records the subject and recipient and queues the mail to the static Engine,
 * while sendEmailNow sends it straight away through a shared GaeEngine in GAE mode or through a
 * fresh Engine otherwise. GaeEngine reads the SMTP settings from customer parameters and assembles
 * a plain part with an optional HTML alternative. Engine.startEngine must set oEng before
 * sendEmail or stopEngine can reach the worker.
 */
package com.cyroro.gems.mail;

import com.cyroro.gems.run.Cust;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.utl.CU;
import com.cyroro.gems.utl.ThreadCP;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailEng {
 
	static Logger oLog = Logger.getLogger(MailEng.class.getName());

	public static interface EMailAddr {
		public String getEmailAddr();
	}

	public static class GemsMail implements EMailAddr {

		String sHtmlText, sPlainText, sEmailAddr, sSender, sCCs[], sBCC[],
				sSubject;
		Req oR;

		public String getEmailAddr() {
			return sEmailAddr;
		}

		public GemsMail(Req oR, String sHtmlText, String sPlainText,
				String sSender) {
			this.oR = oR;
			this.sHtmlText = sHtmlText;
			this.sPlainText = sPlainText;
			this.sSender = sSender;
		}

		/** setup the mail to be sent later */
		public void sendEmail(String sEmailAddr, String sSubject) {

			this.sSubject = sSubject;
			this.sEmailAddr = sEmailAddr;

			oLog.info("MENG: send mail "+this);
			// Hands the mail to the worker's queue and returns at once, so delivery failures
			// surface only in the worker's log and in reportTrap.
			Engine.sendMail(this);
		}

		public void sendEmailNow(String sEmailAddr, String sSubject) throws Exception {

			this.sSubject = sSubject;
			this.sEmailAddr = sEmailAddr;
			
			oR.log("MailEng:GaeMode="+oR.isGAE()+" send mail now "+this);

			if (oR.isGAE()) {
				// One GaeEngine is created lazily and shared by every GAE-mode call; its
				// sendMailNow is synchronized because configureServer overwrites its fields on
				// each send.
				if (oGaeEng==null) {
					oGaeEng = new GaeEngine();
				}
				oGaeEng.sendMailNow(this);
				if (oGaeEng.bDevpMode) {
					oR.log("Sent Using development mode");
				}
			} else {
				// A fresh Engine is used only for its sendMailNow; its worker thread is never
				// started here.
				Engine oEng = new Engine();
				oEng.sendMailNow(this);
			}
		}

		public String toString() {
		
			StringBuffer oSB = new StringBuffer();
			oSB.append("Meng.Mail Subject="+sSubject+" Rcv="+sEmailAddr);
			oSB.append(" hlen="+(sHtmlText==null?"null":sHtmlText.length()));
			oSB.append(" tlen="+(sPlainText==null?"null":sPlainText.length()));
			return ""+oSB;
		}
	}

	/**
	 * Shared by every sendEmailNow call made in GAE mode.
	 */
	private static GaeEngine oGaeEng;
	
	/**
	 * Set by startEngine and read by sendMail and stopEngine.
	 */
	private static Engine oEng;
	
	public static class GaeEngine {
		String sHost, sAuth, sUser, sFrom, sPW;
		Cust oCust;
		Req oR;
		boolean bDevpMode=false;

		public void configureServer(Cust oCust) {
			sHost = oCust.getParm("GemsMailHOST");
			sAuth = oCust.getParm("GemsMailAUTH");
			sUser = oCust.getParm("GemsMailUSERNAME");
			sPW = oCust.getParm("GemsMailPASSWORD");
			sFrom = oCust.getParm("GemsMailFROM");
			// Development mode is on only when the DevpMode parm is exactly "true".
			bDevpMode = "true".equals(oCust.getParm("DevpMode"));
		}

		/** send the mail NOW */
		public void sendMailMessage(GemsMail oMail) throws Exception {
			// This local shadows the field, so falling back to the mail's own sender leaves the
			// configured value untouched.
			String sFrom = this.sFrom;
			if (sFrom == null) {
				sFrom = oMail.sSender;
			}
			
			oLog.fine("~~~~~PCDMAIL " + oMail.sEmailAddr + " "
					+ oMail.sSubject + " " + sHost + " " + sFrom);		
			sendMail(oMail.oR,oMail.sEmailAddr, sFrom, oMail.sSubject, oMail.sHtmlText,
					oMail.sPlainText);
			
		}
		
		/** send the mail NOW */
		public synchronized void sendMailNow(GemsMail oMail) throws Exception {
			// load the settings from the customer parms
			Req oR = oMail.oR;
			configureServer(oR.getCust());
			// A null sFrom here means the customer has no GemsMailFROM parm; GAE then takes the
			// app's parm. Unlike sendMailMessage, this writes the field, but configureServer
			// resets it on the next call.
			if (sFrom == null) {
				if (oR.isGAE()) {
					// use the mail related parm of the app
					sFrom = oR.getApp().getParm("GemsMailFROM");
					oR.log("Sending from:"+sFrom);
				} else {
					sFrom = oMail.sSender;
				}
			} else {
				oR.log("Sending from:"+sFrom+" user="+sUser+" "+this.bDevpMode);
			}
	
			sendMail(oR,oMail.sEmailAddr, sFrom, oMail.sSubject, oMail.sHtmlText,
					oMail.sPlainText);
			
		}
		
		/** sendMail directly */
		public void sendMail(Req oR, String sTo, String sFrom, String sSubj, String sHtml,
				String sPlain) throws Exception {

			Properties oProps = new Properties();

			// Host and auth properties are set only for a direct SMTP connection; the GAE default
			// session in production is built without them.
			if (!oR.isGAE() || this.bDevpMode) {
				if (sHost == null) {
					throw new NullPointerException("sHost is null");
				}
				oProps.put("mail.smtp.host", sHost);

				// authentication or not
				if ("true".equals(sAuth)) {
					oProps.put("mail.smtp.auth", "true");
					oProps.put("mail.smtp.user", sUser);
				}
			}

			try {
				Session oSess = null;
				// Get the default Session object. without setting any of the
				// setting above
				if (oR.isGAE() && !this.bDevpMode) {
					// getDefaultInstance returns the process-wide shared session, whereas
					// getInstance builds a new one from these properties on each call.
					oSess = Session.getDefaultInstance(oProps, null);
				} else {
					oSess = Session.getInstance(oProps, null);
				}

				// Create a default MimeMessage object.
				MimeMessage oMsg = new MimeMessage(oSess);

				// Set From: header field of the header.
				oMsg.setFrom(new InternetAddress(sFrom));

				// Set To: header field of the header.
				InternetAddress address[] = { new InternetAddress(sTo) };
				oMsg.setRecipients(Message.RecipientType.TO, address);

				// Set Subject: header field
				oMsg.setSubject(sSubj);

				// Set the sent date
				oMsg.setSentDate(new java.util.Date());

				MimeBodyPart oTextMBP = new MimeBodyPart();
				oTextMBP.setText(sPlain);

				// An "alternative" multipart lists the plain part first and the HTML part last,
				// and MIME readers prefer the last part they can show.
				if (sHtml != null) {
					
					oR.log("Creating HTML Portion");
					MimeBodyPart oHtmlMBP = new MimeBodyPart();
					ArrayList oLst = new ArrayList();
					// Rewrites each image source to a cid:IMGSEQn reference and collects the
					// original sources in oLst.
					sHtml = fixImages(oR,sHtml,oLst);
					oHtmlMBP.setContent(sHtml, "text/html");
					Multipart oMP = new MimeMultipart("alternative");
					oMP.addBodyPart(oTextMBP);
					oMP.addBodyPart(oHtmlMBP);
					oMsg.setContent(oMP);
					oMsg.saveChanges();
				} else {
					// Without HTML, the single plain part goes into a default "mixed" multipart.
					Multipart oMP = new MimeMultipart();
					oMP.addBodyPart(oTextMBP);
					oMsg.setContent(oMP);
					oMsg.saveChanges();
				}

				if (oR.isGAE() && !this.bDevpMode) {
					Transport.send(oMsg);
				} else {
					// An explicit transport lets the host, user and password be given on connect;
					// finally closes it even when sending throws.
					Transport oTR = oSess.getTransport("smtp");
					try {
						if ("true".equals(sAuth)) {
							oTR.connect(sHost, sUser, sPW);
						} else {
							oTR.connect();
						}
						oTR.sendMessage(oMsg, oMsg.getAllRecipients());
					} finally {
						oTR.close();
					}
				}
			} catch (MessagingException mex) {
				mex.printStackTrace();
				Exception ex = null;
				// Prints the chained cause as well, then rethrows so the caller still sees the
				// failure.
				if ((ex = mex.getNextException()) != null) {
					ex.printStackTrace();
				}
				throw mex;
			} catch(Exception ex) {
				ex.printStackTrace();
				throw ex;
			}
		}

		/**
		 * The pattern matches "<img", one or more spaces, then src=" and captures up to the next
		 * double quote. The matcher belongs to this engine and fixImages resets it on each call.
		 */
		Matcher oMImg = Pattern.compile("<img +src=\"([^\"]+)").matcher("");
		
		/** 
		 * fix images in the text so they reference body parts.
		 * Each image source is collected in oLst and replaced by
		 * src="cid:IMGSEQn", n being its position in oLst.
		 */
		String fixImages(Req oR, String sHtml, ArrayList<String> oLst) {
			
			StringBuffer oSB = new StringBuffer();
			oMImg.reset(sHtml);
			for ( ; oMImg.find(); ) {
				String sStr = oMImg.group(1);
				oLst.add(sStr);
				// For example, <img src="a.png"> is the first match, so oLst holds "a.png", its
				// size is 1, and the text becomes <img src="cid:IMGSEQ1 while appendTail keeps the
				// closing ">.
				String sRep = "<img src=\"cid:IMGSEQ"+oLst.size();
				oR.log("Found image "+sStr+" rep="+CU.nohtml(sRep));
				oMImg.appendReplacement(oSB, sRep);
			}
			oMImg.appendTail(oSB);
			return ""+oSB;
		}
	}
	public static class Engine extends GaeEngine implements Runnable {

		/**
		 * Work given to signal is taken back out by eventWait in run: a GemsMail to send or an
		 * Integer to stop.
		 */
		ThreadCP oTC = new ThreadCP();

		public static void startEngine(Cust oCust) {
			oLog.info("Mail Engine (Meng) started");
			// Each start replaces the static engine; the new thread, named Meng, runs run().
			oEng = new MailEng.Engine();
			oEng.oCust = oCust;
			Thread oT = new Thread(oEng,"Meng");
			oT.start();

		}

		public static void stopEngine() {
			if (oEng!=null)
				oEng.oTC.signal(1);
		}
		
		public static void sendMail(GemsMail oMail) {
			oEng.oTC.signal(oMail);
		}

		public static void oneOff(Cust oCust) throws Exception {
		}

		/**
		 * Settings are read once from oCust at start. Each queued mail then goes through
		 * sendMailMessage, which neither rereads parms nor consults the app-level FROM.
		 */
		public void run() {

			try {
				//initialize the engine
				this.configureServer(this.oCust);
				oLog.info("Meng Engine started. Mail goes to :"+this.sHost);
				for (boolean bContinue = true; bContinue;) {

					Object oWrk = oTC.eventWait();
					if (oWrk instanceof GemsMail) {
						GemsMail oMail = (GemsMail) oWrk;
						try {
						    // A failed send is logged and reported to that mail's request, and the
						    // loop keeps serving the queue.
						    sendMailMessage(oMail);
						} catch(Exception e) {
							oLog.info("sendMail PCD failed:"+e);
							oMail.oR.reportTrap(e);
						}
					} else if (oWrk instanceof Integer) {
						// shutdown time
						bContinue = false;
					} else {
						// The exception leaves the loop through the outer catch and ends the
						// thread, so no further queued mail is sent.
						throw CU.e("Unexpected work class:"
								+ oWrk.getClass().getName());
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				oLog.info("sendMail Engine ended:" + e);
			}
			
			oLog.info("Meng Engine terminated");
			oTC=null;
		}
	}
}
