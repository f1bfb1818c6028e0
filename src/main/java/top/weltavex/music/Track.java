/*
 * Holds one song's metadata and links, and converts it to and from JSON for storage and sync. A
 * track's identity is its source plus its id, so the same id from two different sources counts as
 * two distinct tracks.
 */
package top.weltavex.music;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Track {
  public String id="", name="", artist="", album="", cover="", url="", lrcUrl="";
  public String source="netease"; public long duration=0;
  public String key(){return source+":"+id;}
  public boolean sameAs(Track other){return other!=null&&key().equals(other.key());}
  /**
   * The album is left out when it equals the station source's display name, and an empty artist
   * leaves only the trimmed album.
   */
  public String subtitle(){
    String a=artist==null?"":artist.trim(), b=album==null?"":album.trim();
    if(a.isEmpty()) return b;
    if(!b.isEmpty()&&!b.equals("站长精选")) return a + " · " + b;
    return a;
  }
  public JSONObject toJson(){JSONObject o=new JSONObject();try{o.put("id",id);o.put("name",name);o.put("artist",artist);o.put("album",album);o.put("cover",cover);o.put("url",url);o.put("lrcUrl",lrcUrl);o.put("source",source);o.put("duration",duration);}catch(Exception ignore){}return o;}
  /**
   * lrcUrl falls back to an lrc key, and a missing id takes the url instead. An entry with no name
   * yields null.
   */
  public static Track fromJson(JSONObject o){ if(o==null)return null; Track t=new Track(); t.id=o.optString("id",""); t.name=o.optString("name",""); t.artist=o.optString("artist",""); t.album=o.optString("album",""); t.cover=o.optString("cover",""); t.url=o.optString("url",""); t.lrcUrl=o.optString("lrcUrl",o.optString("lrc","")); t.source=o.optString("source","netease"); t.duration=o.optLong("duration",0); if(t.id.isEmpty()&&!t.url.isEmpty()) t.id=t.url; return t.name.isEmpty()?null:t; }
  /**
   * Entries that are not objects or have no name are skipped, so the returned list can be shorter
   * than the array.
   */
  public static List<Track> listFrom(JSONArray a){List<Track> r=new ArrayList<>();if(a==null)return r;for(int i=0;i<a.length();i++){Track t=fromJson(a.optJSONObject(i));if(t!=null)r.add(t);}return r;}
  /**
   * A null list gives an empty array, and null elements are skipped.
   */
  public static JSONArray listToJson(List<Track> list){JSONArray a=new JSONArray();if(list==null)return a;for(Track t:list)if(t!=null)a.put(t.toJson());return a;}
}
