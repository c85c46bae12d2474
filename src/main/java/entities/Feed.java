/*
 * Holds one RSS item's title, link, author and publication date, set once by the constructor and
 * read back only through getters, since the class has no setters.
 */
package entities;

import java.util.Date;

/**
 * Una notizia del feed RSS.
 */
public class Feed {

	private String title;
	private String link;
	private String author;
	private Date pubDate;

	public Feed(String title, String link, String author, Date pubDate) {
		this.title = title;
		this.link = link;
		this.author = author;
		this.pubDate = pubDate;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getAuthor() {
		return author;
	}

	public Date getPubDate() {
		return pubDate;
	}
}
