/*
 * Turns text marked with <b> and </b> into styled text. Each bold run becomes bold, 1.2 times
 * larger and drawn in the given colour, and the tags are removed. It works in one pass, cutting
 * the remaining string at each tag and appending the pieces to a SpannableStringBuilder.
 */
package com.sollario.readersdkv3.components;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

// Class to help with rich text on the page 
public class RichTextHelper {
	
	// Builds Rich Text
	public static SpannableStringBuilder getRichText(String text, int colour)
	{
		SpannableStringBuilder builder = new SpannableStringBuilder();
		
		String myText = text;
		boolean done = false;
		while (!done)
		{
			// Check for bold start
			if ((myText.indexOf("<b>") >= 0) && (myText.indexOf("<b>") < myText.indexOf("</b>"))) 	{
				int nIndex = myText.indexOf("<b>");
	
				String normalText = myText.substring(0, nIndex);
				builder.append(normalText);
	
				myText = myText.substring(nIndex + 3);
			}else{
				// Check for bold end
				if (myText.indexOf("</b>") >= 0)
				{
					int bIndex = myText.indexOf("</b>");
	
					String boldText = myText.substring(0, bIndex);
					builder.append(boldText);
	
					myText = myText.substring(bIndex+4);

					// The bold run is the last bIndex characters just appended. For "a<b>bc</b>d":
					// "a" is added, then "bc" makes the length 3 with bIndex 2, so the spans cover
					// 1 to 3. Any text before a </b> is styled this way, even without an opening
					// <b>.
					int start = builder.length() - bIndex;
					int end = builder.length();
					if (start >=0 && end > start){
						builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
						builder.setSpan(new RelativeSizeSpan(1.2f), start, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	
						builder.setSpan(new ForegroundColorSpan(colour), start, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}else{
					if (myText.contains("</b>"))
					{
						myText = myText.replace("</b>","");
					}
	
					builder.append(myText);
					done = true;
				}
			}
		}	
		
		return builder;
	}
}
