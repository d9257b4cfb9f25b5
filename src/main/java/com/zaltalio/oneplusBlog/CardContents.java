/*
 * Holds one card's title, meta line, content text and link.
 */
package com.zaltalio.oneplusBlog;

class CardContents {
	String title;
	String meta;
	String content;
	String link;
}
