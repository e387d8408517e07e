/*
 * Decides whether one file name matches a glob-style pattern, for use as a filter when listing a
 * directory: '?' takes one character, '*' any run of characters, '[...]' one character from a
 * class, and anything else itself. The pattern is walked left to right in a loop, and only '*'
 * recurses, to try each way of splitting the rest of the name. The name matches only if pattern
 * and name run out together.
 */
package kmy.util.match;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Ant like 파일 패턴과 매칭 가능한 Filter
 *
 */
public class FileMatchingFilter implements FilenameFilter {
  /**
   * Read by the directory lister, which uses this text as a literal file name when listing fails.
   */
  char[] pattern;
  private int patternLength;
  public FileMatchingFilter(String pattern) {
    this.pattern = pattern.toCharArray();
    patternLength = this.pattern.length;
  }
  public boolean accept(File dir, String name) {
    return match(name.toCharArray(), 0, 0);
  }
  private boolean match(char[] text, int textPos, int patPos) {
    System.out.println("Matching (" +  new String(text, textPos, text.length - textPos)+") & ("+ new String(pattern, patPos, pattern.length - patPos  )+")");
    while(true) {
    // An exhausted pattern succeeds only on an exhausted name, so "a" does not match "ab".
    if(patPos >= patternLength)
      return textPos == text.length;
    char pc = pattern[patPos++];
    switch(pc) {
      case '?':
        if(textPos >= text.length)
          return false;
        textPos++;
        break;
      // Tries the rest of the pattern at every later position, zero skipped characters first; for
      // "*.txt" against "a.txt" the try at 0 fails and the try at 1 succeeds.
      case '*':
        do {
          if(match(text, textPos++, patPos))
            return true;
        } while(textPos <= text.length);
        return false;
      case '[':
        if(textPos >= text.length)
          return false;
        char textChar = text[textPos++];
        // character class: "^" negates, "x-y" is a range
        int rangeStart = -1;
        int prevChar = -1;
        boolean noneMatched = true;
        boolean negated = false;
        while(true) {
          if(patPos >= patternLength)
            return false;
          char classChar = pattern[patPos++];
          // noneMatched turns false after the first class character that does not match, so '^'
          // negates only when it leads the class, and a ']' in first place is taken literally.
          if(classChar == '^' && noneMatched && !negated) {
            negated = true;
          } else if(classChar == ']' && !noneMatched) {
            // Reaching ']' means no class member matched, which fails a plain class; for a negated
            // class the ']' is stepped back onto so the skip below ends there.
            if(!negated)
              return false;
            patPos--;
            break;
          } else if(classChar == '-' && prevChar > 0) {
            rangeStart = prevChar;
          } else if(rangeStart < 0 ? (classChar==textChar) : (rangeStart<=textChar && textChar<=classChar)) {
            if(negated)
              return false;
            break;
          } else {
            noneMatched = false;
            if(rangeStart >= 0)
              rangeStart = prevChar = -1;
            else
              prevChar = classChar;
          }
        }
        // On a match, skips the rest of the class and then its closing ']'.
        while(patPos < patternLength && pattern[patPos] != ']')
          patPos++;
        patPos++;
        break;
      default:
        if(textPos < text.length && text[textPos] == pc)
          textPos++;
        else
          return false;
    }
    }
  }
}
