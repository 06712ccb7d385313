// Stand-in for be.devijver.wikipedia, written for this project from its callers
// (com.cyroro.gems.bbb.wiki.WikiHandlerStd); not a copy of the original library.

package be.devijver.wikipedia;

/**
 * Turns the destination of a smart link ([[Dest]]) into an href.
 */
public interface SmartLinkResolver
{
   String resolve(String sDest);
}
