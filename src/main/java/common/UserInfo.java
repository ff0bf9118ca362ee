/*
 * Holds the logged-in user's user id, name, phone number, site id, user-site id and user type as
 * plain get/set pairs, plus a public reference to the Controller it was built with.
 */
package common;

/**
 * 当前登陆人的基本信息
 */
public class UserInfo {

    private long    userid;
    private String  username;
    private String  phonenumber;
    private String  siteid;
    private long    usersiteid;
    private int     usertype;

    public Controller controller;


    /**
     * Only the controller is fixed at construction; every other field keeps its default (0 or
     * null) until its setter runs.
     */
    public UserInfo( Controller controller ){
        this.controller = controller;
    }


    public long getUserId() {
        return this.userid;
    }

    public void setUserId( long userid ) {
        this.userid = userid;
    }


    public String getUserName() {
        return this.username;
    }

    public void setUserName( String username ) {
        this.username = username;
    }


    public String getPhoneNumber() {
        return this.phonenumber;
    }

    public void setPhoneNumber( String phonenumber ) {
        this.phonenumber = phonenumber;
    }



    public String getSiteId(){
        return this.siteid;
    }

    public void setSiteId( String siteid ){
        this.siteid = siteid;
    }


    public long getUserSiteId() {
        return this.usersiteid;
    }

    public void setUserSiteId( long usersiteid ) {
        this.usersiteid = usersiteid;
    }


    public int getUserType() {
        return this.usertype;
    }

    public void setUserType( int usertype ) {
        this.usertype = usertype;
    }
}
