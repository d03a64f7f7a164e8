/* Stand-in for the Facebook SDK (sign-in service, not rebuilt): only what GCFacebook calls. */
package com.facebook;

/** The answer to a GraphRequest; the requested object is handed to the callback beside it. */
public class GraphResponse
{
}
