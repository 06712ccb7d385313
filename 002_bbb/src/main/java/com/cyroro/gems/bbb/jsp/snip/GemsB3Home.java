/*
 * Renders a fixed HTML home page for the builder by writing one literal chunk after another into
 * the request's output. gen casts the incoming request to B3Req and hands it the writer. It then
 * writes an opening marker comment, streams the page body through oR.gemsWrite, and in a finally
 * block writes a closing marker with the elapsed time. The two cache accessors report fields that
 * nothing in this class changes, so every call reports no caching and a null key.
 */
package com.cyroro.gems.bbb.jsp.snip;

import com.cyroro.gems.bbb.run.B3Req;
import com.cyroro.gems.jsp.GemsJSP;
import com.cyroro.gems.jsp.GemsWriter;
import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Emitter;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;
import com.cyroro.gems.server.Router;

/**
 * The GEMS Browser Based Builder (B3) HomePage.
 * 
 * @category ui
 * @gems.jspdefault
 *
 */

public class GemsB3Home
	implements GemsJSP
{

	/**
	 * Never assigned in this class, so it stays null and getCacheKey returns null.
	 */
	String sCacheKey;
	/**
	 * Fixed at false and never changed here; its value is also printed into both marker comments
	 * as CanCache=false.
	 */
	boolean bCanCacheResult = false;


	/**
	 * Always returns false, because bCanCacheResult is never set to true in this class.
	 */
	public boolean canCacheResult()
	{
		return bCanCacheResult;
	}

	/**
	 * Returns sCacheKey, which is null unless something outside this class assigns it.
	 */
	public String getCacheKey()
	{
		return sCacheKey;
	}

	/**
	 * Any exception thrown while writing the body propagates to the caller, but only after the
	 * finally block has written the closing marker.
	 */
	public void gen(Req oReq,Page oP,GemsWriter out,EmitContext ctx)
		throws Exception

	{

		// The cast assumes the caller always passes a B3Req; any other Req subtype throws
		// ClassCastException before any output is written.
		B3Req oR = (B3Req)oReq;
		// The writer is attached here, before any body output, because everything after the
		// opening marker goes through oR.gemsWrite rather than straight to out.
		oR.setGemsWriter(out);



		// The opening marker goes directly to out and embeds the class name and the caching flag.
		// Paired with the closing marker, it shows where this snippet's output starts and ends in
		// the assembled page.
		out.write("\r\n<!-- S.G.O com.cyroro.gems.bbb.jsp.snip.GemsB3Home ts=2010-Mar-22 15:11:16 CanCache="+bCanCacheResult+" -->\r\n");


		// The clock starts after the opening marker is written, so the reported duration covers
		// only the body and not the marker itself.
		long mClockIn = System.currentTimeMillis();

		// The try exists so that the finally block always writes the closing marker, even when the
		// body fails part way through.
		try
		{



		 { ;
		{

 // A local Emitter whose emit appends a line break to the string it receives. Nothing later in gen
 // passes it anywhere.
 Emitter sizedbr_emitter = new Emitter()
{ String str(String sStr)
  {
	// Maps null to a non-breaking space so an empty table cell or line still takes up room. Any
	// other string is returned unchanged.
	if(sStr == null) return "&nbsp;";
	 else return sStr;
  }
  // Casts ctx.oR to B3Req, so it throws ClassCastException if the context holds another request
  // type, even though the cast result is not used in the returned value.
  public String emit(Object o, EmitContext ctx)
          throws Exception
  { B3Req oR = (B3Req)ctx.oR;


	// Casts o to String, so a non-String object throws ClassCastException. A null o concatenates
	// as the text null, giving "null<br>"; for example, "Hello" becomes "Hello<br>".
	return (String)o+"<br>";

  }	
};

		 { ;
		{

// Asks the request for the item parameter, passing Sample1 as the second argument. The result is
// held in a local that the rest of gen does not read.
String str_name =   oR.getReqParm("item","Sample1");

		 { ;
		{

		// From here to the closing div, every call writes a fixed literal, so the page body is
		// identical on every request regardless of parameters.
		oR.gemsWrite("\r\n");


		// The whole page sits in one div with class standard; the closing tag is written at the
		// end of the body, and both must stay paired if sections are added or removed.
		oR.gemsWrite("<div class=standard>\r\n\r\n");


		oR.gemsWrite("<h3>Introduction");


		oR.gemsWrite("</h3>\r\n");


		oR.gemsWrite("<p>The Browser Based Builder, or ");


		oR.gemsWrite("<span class=b3>B3");


		// The line breaks inside this literal are only source formatting; a browser collapses them
		// to spaces within the paragraph.
		oR.gemsWrite("</span> for short, is a framework for deploying dynamic and static web pages.\r\nIt allows content to be updated, mostly through the browser,  by an authorized set of users.  As content pages are updated,\r\ncached references to those pages are automatically refreshed.");


		oR.gemsWrite("</p>\r\n");


		oR.gemsWrite("<p>This implementation is optimized to\r\nrun on ");


		oR.gemsWrite("<a target=_blank href='http://code.google.com/appengine/docs/whatisgoogleappengine.html'>Google's AppEngine");


		oR.gemsWrite("</a> environment.");


		oR.gemsWrite("</p>\r\n\r\n");


		oR.gemsWrite("<h3>B3 Solution Domain");


		oR.gemsWrite("</h3>\r\n");


		oR.gemsWrite("<p>");


		oR.gemsWrite("<span class=b3>B3");


		oR.gemsWrite("</span> is suitable for applications that have the following profile.");


		oR.gemsWrite("</p>\r\n");


		oR.gemsWrite("<ul>\r\n  ");


		oR.gemsWrite("<li>Dynamic content");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Small to medium sized application");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Small to medium sized user base");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Application is not mission-critical. ie not suitable for an air traffic control system");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Immediate data consistency is not vital. eg. Friends list vs amount in bank account");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>I/O characteristics that of many reads, few writes");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Developer pool has proficiency in Java, HTML, CSS, Javascript and JSPs");


		oR.gemsWrite("</li>\r\n");


		oR.gemsWrite("</ul>\r\n");


		oR.gemsWrite("<h3>B3 Provides");


		oR.gemsWrite("</h3>\r\n");


		oR.gemsWrite("<p>Out of the box ");


		oR.gemsWrite("<span class=b3>B3");


		oR.gemsWrite("</span> provides a complete toolset for creating and maintaining the website.");


		oR.gemsWrite("</p>\r\n");


		oR.gemsWrite("<p>These include:\r\n");


		oR.gemsWrite("<span class=faint>(link references are to Wiki documentation pages)");


		oR.gemsWrite("</span>");


		oR.gemsWrite("</p>\r\n");


		oR.gemsWrite("<ul>\r\n  ");


		oR.gemsWrite("<li>Modelling system for the objects representing the problem domain (Items) (");


		oR.gemsWrite("<a href='load.syswiki?WW=GDO'>Modelling System");


		oR.gemsWrite("</a>)");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Permission based creation, deletion and editing of these Items (");


		oR.gemsWrite("<a href='load.syswiki?WW=Permissions'>Permissions");


		oR.gemsWrite("</a>)");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Role based permission system where users belong to groups and groups specify the roles");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Highly granular permissions system that controls user access rights to an Item, Item field, collection of Items,\r\n  JSP or abstract entity.");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Inverted permission view so who can access an entity (and how) can be readily determined.");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Sophisticated cache management for pages and objects with automatic dependecy detection. (");


		oR.gemsWrite("<a href='load.syswiki?WW=3-Tier_Cache'>Cache");


		oR.gemsWrite("</a>)");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Unique Link Table technology for efficient creation and maintenance of object to object relationships.(");


		oR.gemsWrite("<a href='load.syswiki?WW=Link_Record'>Link Technology");


		oR.gemsWrite("</a>)");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Adaptable Configuration Engine (");


		oR.gemsWrite("<a href='load.syswiki?WW=ACE'>ACE");


		oR.gemsWrite("</a>) for versatile configuration management.");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Layout manager makes it easy to defined page layouts.");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Flags notion to add attributes to objects externally.");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Built-in Wiki system. (");


		oR.gemsWrite("<a href='load.syswiki?op=TOC'>Wiki");


		oR.gemsWrite("</a>)");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Batch tools to migrate development object and link pool to production (and visa-versa).");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Component Test System");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Starter kit for a sample web-site (under construction)");


		oR.gemsWrite("</li>\r\n");


		oR.gemsWrite("</ul>\r\n");


		oR.gemsWrite("<h3>B3 Strengths");


		oR.gemsWrite("</h3>\r\n");


		oR.gemsWrite("<span class=b3>B3");


		oR.gemsWrite("</span> has been optimized to run on the Google AppEngine. The resulting benefits are:\r\n");


		oR.gemsWrite("<ul>\r\n  ");


		oR.gemsWrite("<li>");


		oR.gemsWrite("<b>Minimal application code");


		oR.gemsWrite("</b> - requires code to deal only with the application");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>");


		oR.gemsWrite("<b>Infrastructure code");


		oR.gemsWrite("</b> - provides the plumbing to take care of access permissions, content maintenance and user maintenance");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>");


		oR.gemsWrite("<b>Fast  response time");


		oR.gemsWrite("</b> - optimized to present results of a typical cached request in 1 second or less.");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>");


		oR.gemsWrite("<b>Low resource usage");


		oR.gemsWrite("</b> - billing requirements can be deferred or, when necessary, will be lower");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>");


		oR.gemsWrite("<b>Eclipse based");


		oR.gemsWrite("</b> - development methodology includes Eclipse (but is not restricted to it)");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>");


		oR.gemsWrite("<b>No annotations required");


		oR.gemsWrite("</b> - the modelling scheme does not require annotations");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>");


		oR.gemsWrite("<b>Extensible modelling system");


		oR.gemsWrite("</b> - the modelling system allows for the easy addition of new field types and changed behavoirs of existing fields.");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>");


		oR.gemsWrite("<b>Extensible page rendering system");


		oR.gemsWrite("</b> - the Layout manager can be changed or extended.");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>");


		oR.gemsWrite("<b>Extensible base classes");


		oR.gemsWrite("</b> - the base classes of the infrastructure can be overridden to adjust their behavoir.");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>");


		oR.gemsWrite("<b>CRON jobs are not required");


		oR.gemsWrite("</b> - however, they are permitted");


		oR.gemsWrite("</li>\r\n");


		oR.gemsWrite("</ul>\r\n");


		// Opens an HTML comment, so the paragraphs and list written from here until the matching
		// close are sent to the client but not rendered by the browser.
		oR.gemsWrite("<!--\r\n");


		oR.gemsWrite("<p>\r\nThe GEMS architecture is a flexible WEB development tool that employs rewrapped JSP's\r\nas its main building block.  This site is an implementation of the GEMS architecture\r\ndesigned to run in ");


		oR.gemsWrite("<a target=_blank href='http://code.google.com/appengine/docs/whatisgoogleappengine.html'>Google's AppEngine");


		oR.gemsWrite("</a> environment.\r\n");


		oR.gemsWrite("</p>\r\n\r\n");


		oR.gemsWrite("<p>\r\nIncluded in the AppEngine implementation is a Datastore support mechanism called ");


		oR.gemsWrite("<span class=act>ACT");


		oR.gemsWrite("</span>\r\n(Application Control Technology). It efficiently builds and manages JDO objects on the Datastore facility.\r\nIt is described more fully in ");


		oR.gemsWrite("<a target=_blank href='load.syswiki?WW=ACT'>ACT Wiki");


		oR.gemsWrite("</a>.\r\n");


		oR.gemsWrite("</p>\r\n");


		oR.gemsWrite("<p>\r\nAs a further extension to ");


		oR.gemsWrite("<span class=act>ACT");


		oR.gemsWrite("</span>, an object modeling system using a Browser has been developed.\r\nIts is called the Browser Based Builder, or ");


		oR.gemsWrite("<span class=b3>B3");


		oR.gemsWrite("</span> for short.  It includes the following facilities.\r\n");


		oR.gemsWrite("<ul>\r\n  ");


		oR.gemsWrite("<li>Model creation from ACE Template Language (Variations can be plugged in).");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Automatic generation of Edit, Show and View HTML emitters");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Cascaded definitions allow new models to be created from existing ones.");


		oR.gemsWrite("</li>\r\n  ");


		oR.gemsWrite("<li>Views (in the works) allows new Web Pages to be created from the browser.");


		oR.gemsWrite("</li>\r\n");


		oR.gemsWrite("</ul>\r\n");


		// Closes both the hidden paragraph and the HTML comment opened earlier. Removing this line
		// would hide every section that follows it.
		oR.gemsWrite("</p>\r\n-->\r\n\r\n");


		// The Starting Points table has a header row and then six rows. Each row names a
		// component, describes it, and links to a relative load.* page.
		oR.gemsWrite("<h3>Starting Points");


		oR.gemsWrite("</h3>\r\n");


		// Each data row writes the same link twice, once inside the description cell and once in
		// the last column. Changing a target means editing both places.
		oR.gemsWrite("<table class=standard>\r\n");


		oR.gemsWrite("<tr>");


		oR.gemsWrite("<th>Component");


		oR.gemsWrite("</th>");


		oR.gemsWrite("<th>Description");


		oR.gemsWrite("</th>");


		oR.gemsWrite("<th>Link");


		oR.gemsWrite("</th>");


		oR.gemsWrite("</tr>\r\n  ");


		// Rows are written cell by cell; each open td or tr has a matching close a few calls
		// later, and the whitespace literals only indent the generated source.
		oR.gemsWrite("<tr>\r\n    ");


		oR.gemsWrite("<td>Documentation");


		oR.gemsWrite("</td>\r\n    ");


		oR.gemsWrite("<td>\r\n      The ");


		// The href is relative, so it resolves against the path of whatever page includes this
		// snippet.
		oR.gemsWrite("<a href='load.syswiki'>B3 System Wiki");


		oR.gemsWrite("</a> accesses the System Wiki\r\n      that describes in more detail the various components of ");


		oR.gemsWrite("<span class=b3>B3");


		oR.gemsWrite("</span>.\r\n      It is built using the ");


		oR.gemsWrite("<span class=b3>B3");


		oR.gemsWrite("</span> components themselves.\r\n    ");


		oR.gemsWrite("</td>\r\n    ");


		oR.gemsWrite("<td>");


		// This link repeats the one in the description cell of the same row, for the Link column.
		oR.gemsWrite("<a href='load.syswiki'>B3 System Wiki");


		oR.gemsWrite("</a>");


		oR.gemsWrite("</td>\r\n  ");


		oR.gemsWrite("</tr>\r\n\r\n  ");


		oR.gemsWrite("<tr>\r\n    ");


		oR.gemsWrite("<td>System Administration");


		oR.gemsWrite("</td>\r\n    ");


		oR.gemsWrite("<td>\r\n      ");


		oR.gemsWrite("<span class=b3>B3");


		oR.gemsWrite("</span> has a built in Administration System used to administer the system.  Press\r\n      ");


		oR.gemsWrite("<a href='load.admin'>System Administration");


		oR.gemsWrite("</a> to view the menu.\r\n      For the visitor the permission system allows you to view the tables but not update them.\r\n    ");


		oR.gemsWrite("</td>\r\n    ");


		oR.gemsWrite("<td>");


		oR.gemsWrite("<a href='load.admin'>SysAdmin");


		oR.gemsWrite("</a>");


		oR.gemsWrite("</td>\r\n  ");


		oR.gemsWrite("</tr>\r\n\r\n  ");


		oR.gemsWrite("<tr>\r\n    ");


		oR.gemsWrite("<td>ACT Driver");


		oR.gemsWrite("</td>\r\n    ");


		oR.gemsWrite("<td>\r\n      The ");


		oR.gemsWrite("<a href='load.boot'>ACT Driver");


		oR.gemsWrite("</a> is used to run ");


		oR.gemsWrite("<span class=act>ACT");


		oR.gemsWrite("</span>\r\n      low level utilities (authorized user).\r\n      For the visitor the permission system allows you to view the tables but not update them.\r\n    ");


		oR.gemsWrite("</td>\r\n    ");


		oR.gemsWrite("<td>");


		oR.gemsWrite("<a href='load.boot'>ACT Driver");


		oR.gemsWrite("</a>");


		oR.gemsWrite("</td>\r\n  ");


		oR.gemsWrite("</tr>\r\n\r\n  ");


		oR.gemsWrite("<tr>\r\n    ");


		oR.gemsWrite("<td>Modeling Engine");


		oR.gemsWrite("</td>\r\n    ");


		oR.gemsWrite("<td>\r\n      ");


		oR.gemsWrite("<span class=b3>B3");


		oR.gemsWrite("</span> uses the modeling engine to manage the models.  Press\r\n      ");


		oR.gemsWrite("<a href='load.models'>Basic Models");


		oR.gemsWrite("</a> to view them.\r\n    ");


		oR.gemsWrite("</td>\r\n    ");


		oR.gemsWrite("<td>");


		oR.gemsWrite("<a href='load.models'>Basic Models");


		oR.gemsWrite("</a>");


		oR.gemsWrite("</td>\r\n  ");


		oR.gemsWrite("</tr>\r\n\r\n  ");


		oR.gemsWrite("<tr>\r\n    ");


		oR.gemsWrite("<td>Item Maintenance");


		oR.gemsWrite("</td>\r\n    ");


		oR.gemsWrite("<td>\r\n      ");


		oR.gemsWrite("<span class=b3>B3");


		oR.gemsWrite("</span> has a built-in Item maintence system. Press ");


		oR.gemsWrite("<a href='load.maint'>Item Maintenance");


		oR.gemsWrite("</a>\r\n      to access it (authorized user).\r\n    ");


		oR.gemsWrite("</td>\r\n    ");


		oR.gemsWrite("<td>");


		oR.gemsWrite("<a href='load.maint'>Item Maintenance");


		oR.gemsWrite("</a>");


		oR.gemsWrite("</td>\r\n  ");


		oR.gemsWrite("</tr>\r\n\r\n  ");


		oR.gemsWrite("<tr>\r\n    ");


		oR.gemsWrite("<td>Test System");


		oR.gemsWrite("</td>\r\n    ");


		oR.gemsWrite("<td>\r\n      ");


		oR.gemsWrite("<span class=b3>B3");


		oR.gemsWrite("</span> has a built in Test System used to develop the system.  Press\r\n       ");


		oR.gemsWrite("<a href='load.tests'>Test Menu");


		oR.gemsWrite("</a> to view the menu. (Authorized user)\r\n    ");


		oR.gemsWrite("</td>\r\n    ");


		oR.gemsWrite("<td>");


		oR.gemsWrite("<a href='load.tests'>Test Menu");


		oR.gemsWrite("</a>");


		oR.gemsWrite("</td>\r\n  ");


		oR.gemsWrite("</tr>\r\n");


		oR.gemsWrite("</table>\r\n\r\n");


		// Closing the outer div ends the body. The empty nested block that follows produces no
		// output.
		oR.gemsWrite("</div>\r\n");



		} }
		 { ;
		{

		}
		 }	

		} }
		 }	

		}
		} finally {
                // The duration is measured in the finally block, so it is reported even when the
                // body throws; it is the time from mClockIn to this point, in milliseconds.
                long mDuration = System.currentTimeMillis() - mClockIn;
// The closing marker goes through oR.gemsWrite rather than out, so it lands wherever the request's
// writer sends body output. Router.execTime turns the millisecond duration into the text shown as
// ta=.
oR.gemsWrite("\r\n<!-- E.G.O com.cyroro.gems.bbb.jsp.snip.GemsB3Home ta="+Router.execTime(mDuration)+" ts=2010-Mar-22 15:11:16 CanCache="+bCanCacheResult+" -->");
		}


	}
}
