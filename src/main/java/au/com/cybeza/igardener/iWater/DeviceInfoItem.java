/*
 * One list row: a title, its value text, and whether it is a section header.
 */
package au.com.cybeza.igardener.iWater;

class DeviceInfoItem {

    public String title;
    public String subTitle;
    public Boolean isTopTitle;

    public DeviceInfoItem(String title, String subTitle, Boolean isTopTitle){
        this.title = title;
        this.subTitle = subTitle;
        this.isTopTitle = isTopTitle;
    }
}
