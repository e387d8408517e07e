/*
 * Lists the files whose paths fit a slash-separated pattern, and expands brace alternatives into
 * separate patterns. The constructor splits the pattern into one name filter per path segment, and
 * list walks the directory tree, applying the segment at each level and collecting the full paths
 * that pass the last one. A pattern starting with "/" or a drive such as "C:" is treated as
 * absolute. expand turns "a{b,c}d" into "abd" and "acd", including nested and repeated groups.
 */
package kmy.util.match;

import java.io.File;
import java.util.Vector;

/**
 * Ant like 파일 패턴과 파일 list 기능을 제공
 *
 */
public class FileMatchingPattern {
  private String absolutePrefix;
  private FileMatchingFilter[] filters;
  public FileMatchingPattern(String pattern) {
    int p;
    int s = 0;
    Vector v = new Vector();
    if(pattern.startsWith("/"))
      absolutePrefix = File.separator;
    else if(pattern.length() >= 2 && pattern.charAt(1) == ':') {
      absolutePrefix = pattern.substring(0, 2) + File.separator;
      pattern = pattern.substring(2);
    }
    if(absolutePrefix != null)
      s = 1;
    do {
      p = pattern.indexOf("/", s);
      int e = p;
      if(e < 0)
        e = pattern.length();
      v.addElement(new FileMatchingFilter(pattern.substring(s, e)));
      s = p + 1;
    } while(p >= 0);
    filters = new FileMatchingFilter[v.size()];
    v.copyInto(filters);
  }
  public void list(File dir, Vector v) {
    if(absolutePrefix != null) {
      // An absolute pattern ignores the given directory and starts from its own root.
      dir = new File(absolutePrefix);
      list(dir, 0, v, absolutePrefix.replace(File.separatorChar, '/'));
    } else
      list(dir, 0, v, "");
  }
  private void list(File dir, int filterIndex, Vector v, String prefix) {
    String[] list = dir.list(filters[filterIndex]);
    // When the directory cannot be listed, the segment text is tried as a plain name and kept only
    // if it exists.
    if(list == null) {
      String text = new String(filters[filterIndex].pattern);
      if(!new File(dir, text).exists())
        return;
      list = new String[1];
      list[0] = text;
    }
    // Only names that pass the last segment are added to the result, as slash-joined paths.
    if(++filterIndex == filters.length) {
      for(int i = 0; i < list.length; i++)
      v.addElement(prefix + list[i]);
    } else {
      for(int i = 0; i < list.length; i++)
      list(new File(dir, list[i]), filterIndex, v, prefix + list[i] + "/");
    }
  }
  public static String[] expand(String exp) {
    if(exp.indexOf('{') < 0) {
      String[] r = new String[1];
      r[0] = exp;
      return r;
    }
    Vector v = new Vector();
    expandAcc(exp, v);
    String[] r = new String[v.size()];
    v.copyInto(r);
    return r;
  }
  /**
   * The caller makes sure exp holds a '{'. Each alternative of the first group is placed between
   * the text before and after it, and a result that still holds a '{' is expanded again. So
   * "x{a,{b,c}}" gives "xa", then "x{b,c}", which yields "xb" and "xc".
   */
  private static void expandAcc(String exp, Vector v) {
    int s = exp.indexOf('{');
    char[] chars = exp.toCharArray();
    int depth = 0;
    String start = new String(chars, 0, s);
    Vector middle = new Vector();
    s++;
    int i = s;
    // stop right after the '}' closing the first '{'
    for(; i < chars.length && depth >= 0; i++) {
      if(depth > 0) {
        if(chars[i] == '}')
          depth--;
        else if(chars[i] == '{')
          depth++;
      } else switch(chars[i]) {
        case ',':
          middle.addElement(new String(chars, s, i - s));
          s = i + 1;
          break;
        case '{':
          depth++;
          break;
        // The depth falls below zero only at the '}' that closes the first group. The final i++
        // then leaves i just past it, where the trailing text starts.
        case '}':
          depth--;
          middle.addElement(new String(chars, s, i - s));
          break;
      }
    }
    String end = new String(chars, i, chars.length - i);
    for(i = 0; i < middle.size(); i++) {
      String str = start + middle.elementAt(i) + end;
      if(str.indexOf('{') >= 0)
        expandAcc(str, v);
      else
        v.addElement(str);
    }
  }
}
