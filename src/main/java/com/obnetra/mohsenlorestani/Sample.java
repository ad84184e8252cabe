/*
 * Holds one song row as strings: id, title, link to the audio file, thumbnail URL, description,
 * downloaded flag and favorite flag. The activity compares the fav and isdownloaded values with
 * "0" and uses the last segment of link and thumbnail as local file names. The six-argument
 * constructor leaves fav null, and the one-argument constructor sets only fav.
 */
package com.obnetra.mohsenlorestani;

import java.io.Serializable;

public class Sample implements Serializable {

    private String id;
    /**
     * "0" means not a favorite; the activity writes "1" when it marks one.
     */
    private String fav;
    private String title;
    private String link;
    private String thumbnail;
    /**
     * "0" means not downloaded; navigation skips such entries outside favorites mode.
     */
    private String isdownloaded;
    private String desc;



    public Sample(){

    }
    /**
     * fav is not set here and stays null.
     */
    public Sample(String id,String title,String link,String thumb,String desc,String isdownloaded){
        this.id = id;
        this.title = title;
        this.link = link;
        this.thumbnail = thumb;
        this.isdownloaded = isdownloaded;
        this.desc = desc;
    }
    public Sample(String id,String title,String link,String thumb,String desc,String isdownloaded,String fav){
        this.id = id;
        this.title = title;
        this.link = link;
        this.thumbnail = thumb;
        this.isdownloaded = isdownloaded;
        this.desc = desc;
        this.fav = fav;
    }
    /**
     * Every other field stays null.
     */
    public Sample(String fav){

        this.fav = fav;
    }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFav() {
        return fav;
    }

    public void setFav(String fav) {
        this.fav = fav;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }
    public void setLink(String link) {
        this.link = link;
    }
    public String getDesc() {
        return desc;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIsdownloaded() {
        return isdownloaded;
    }
    public void setIsdownloaded(String isdownloaded) {
        this.isdownloaded = isdownloaded;
    }


    @Override
    public String toString() {
        return null;
    }
}
