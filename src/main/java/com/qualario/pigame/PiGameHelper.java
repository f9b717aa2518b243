package com.qualario.pigame;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//---------------------------------------------------------------

//This class contains helper functions.

//---------------------------------------------------------------

//members used only from native code would otherwise be reported as unused
@SuppressWarnings("unused")

//---------------------------------------------------------------

final class PiGameHelper 
{
	static final int kMsgSurfaceResizedForFirstTime = 1;
	static final int kMsgPurchaseRequest = 2;

	//this function picks the best texture pack resolution that fits the screen
	static Resolution AscertainBestTexturePack(PiGame context, int screenWidth, int screenHeight)
	{
		//create an array of our resolution
		ArrayList<Resolution> resolutionList = new ArrayList<Resolution>();
		
		//if we should use the downloader
		if(context.ShouldUseDownloader())
		{
			//grab our resolution list from the context
			resolutionList = context.GetDownloaderResolutionList();
		}else{	
			//open our file
	        InputStream inputStream = context.getResources().openRawResource(context.GetResourceRawResolutionList());
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

	        //have we gotten valid data back from the file?
	        boolean validData = true;
	        
	        //now that we have a file, loop through it, while we have a next line
	        try {
	        	String readLine = null;
	        	while((readLine = reader.readLine()) != null) {
	    			//split out our the resolution, we use a regular expression for this
	        		Pattern pattern = Pattern.compile("(\\d+)x(\\d+)");
	        		// matches() needs the whole line to be digits, 'x', digits, so lines with
	        		// spaces, an upper-case X or other text are logged and skipped.
	        		Matcher matcher = pattern.matcher(readLine);
	        		if (matcher.matches() == true) {
	        			Log.i("PiGameHelper","Found resolution : " + matcher.group(1) + "x" + matcher.group(2));
	        			
	        			//add to our resolution list
	        			resolutionList.add(new Resolution(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))));
	        		}else{
	        			Log.w("PiGameHelper", "Resolution not valid : " + readLine);
	        		}
	        	}
	        } catch (IOException e) {
				e.printStackTrace();
				validData = false;
			} catch (NumberFormatException e) {
				// A number too large for an int abandons the whole file, not just its line.
				e.printStackTrace();
				validData = false;
			}
	        try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
	        
	        //check our data
	        if(!validData){
	        	// A 0x0 result means the list could not be read, and entries parsed before the
	        	// error are discarded.
	        	Log.e("PiGameHelper", "Failed to open/parse resolution list text file");
	        	return new Resolution(0, 0);
	        }
		}
		
        //set our preferred texture pack, see if we reverse width and height
		Boolean reverseWidth = false;
        // Compare in landscape: the longer screen side becomes the width, so a 480x800 screen is
        // matched as 800x480.
        if(screenHeight > screenWidth)
        {
        	reverseWidth = true;
        
        	//swap (math trick!)
        	screenWidth = screenWidth + screenHeight;
        	// Swap without a temporary: 480 and 800 give width 1280, then height 480, then width
        	// 800. Int wraparound cancels out, so the swap stays exact even if the sum overflows.
        	screenHeight = screenWidth - screenHeight;
        	screenWidth = screenWidth - screenHeight;
        }

        //init some values to locate our best resolution in our list
        int bestValue = Integer.MAX_VALUE;
        // -1 means nothing fits yet. A best area of -1 lets the first fitting entry win, even one
        // of area 0.
        int bestIndex = -1;
        int bestValueArea = -1;
        
        //loop through each resolution looking for the best
        for(int index=0; index<resolutionList.size(); index++)
        {
			//get the area for this resolution
			int resolutionWidth = resolutionList.get(index).Width;
			int resolutionHeight = resolutionList.get(index).Height;
			int resolutionArea = resolutionWidth * resolutionHeight;
			
			//skip resolutions bigger than the screen
			if(resolutionWidth > screenWidth || resolutionHeight > screenHeight){
				// An entry larger than the screen on either side is never chosen, whatever its
				// area.
				continue;
			}
			
			//if we're of the same area
			if(resolutionArea == bestValueArea)
			{
				//figure out how far off the value we are
				int differenceValue = Math.abs(resolutionWidth - screenWidth) + Math.abs(resolutionHeight - screenHeight);
				
				//closest resolution yet?
				if(differenceValue < bestValue)
				{
					//update!
					bestValue = differenceValue;
					// On equal area, keep the entry whose sides are nearer the screen. On a
					// 1000x600 screen, 800x300 (distance 500) beats 600x400 (distance 600). A tie
					// keeps the earlier entry.
					bestIndex = index;
					bestValueArea = resolutionArea;
				}
			}else
			//is our area bigger, bigger than the best area yet?
			if(resolutionArea > bestValueArea)
			{
				//figure out how far off the value we are
				int differenceValue = Math.abs(resolutionWidth - screenWidth) + Math.abs(resolutionHeight - screenHeight);
				
				//update!
				bestValue = differenceValue;
				// A larger area wins outright, however far its shape is from the screen.
				bestIndex = index;
				bestValueArea = resolutionArea;
			}
        }
        
        //use the best index we found, but also check that the return value was valid! default to zero if not
        int resolutionToUse = 0;
        // When no entry fits, the first entry in the list is used.
        if(bestIndex != -1) {
        	resolutionToUse = bestIndex;
        }
                	
    	//get the resolution at the index we want to use
    	Resolution useResolution = resolutionList.get(resolutionToUse);
    		
        //swap back width and height (math trick!)
        if(reverseWidth == true)
        {
        	// Swap back to portrait to match the screen. The swap is made on the Resolution object
        	// held in the list.
        	useResolution.Height = useResolution.Height + useResolution.Width;
        	useResolution.Width = useResolution.Height - useResolution.Width;
        	useResolution.Height = useResolution.Height - useResolution.Width;
        }
        
    	//return our resolution
    	return useResolution;
	}
}
