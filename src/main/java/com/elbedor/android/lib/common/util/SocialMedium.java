/*
 * Plain holder for a social medium's package names, type, HTML flag, message int and URL, all set
 * by the constructor.
 */
package com.elbedor.android.lib.common.util;

public class SocialMedium {

	public String[] packagenames;
	public String type;
    public boolean html;
    public int msg;
	public String url;
	
	public SocialMedium(String[] packagenames, String type, boolean html,
		int msg, String url) {
		this.packagenames = packagenames;
		this.type = type;
        this.html = html;
		this.msg = msg;
		this.url = url;
	}
}
