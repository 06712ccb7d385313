package com.cyroro.gems.run;

// ======================================================================================
// Page controller named by a page's Handler attribute: primed at the start of methLoad,
// it returns the JSP page class to render, or null to use the page's own JspPage.
public class Handler
{
  public String prime(Req oR, Page oP) throws Exception
  {
    return null ;
  }
}
