/*
 * Splits input on a regex delimiter and returns the non-empty odd-indexed pieces, the text between
 * delimiter pairs, or null on an exception or when the split yields no pieces.
 */
package com.sollario.infinity.utils;

import java.util.ArrayList;

public class TextParser {

    public static ArrayList<String> findPlaceholders(String input, String deliminator){
        try{
            String[] splitInput = input.split(deliminator);
            int count = splitInput.length;
            if(count > 0){
                ArrayList<String> replaceTheseKeys = new ArrayList<>();
                for(int i = 0; i < count; i++){
                    if(!splitInput[i].equals("")){
                        // For "x#a#y" split on "#", only "a" at index 1 is kept.
                        if(i%2 == 1){
                            replaceTheseKeys.add(splitInput[i]);
                        }
                    }
                }
                return replaceTheseKeys;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
}
