/*
 * Stand-in for the QQ forum SDK (not served by any package registry): a player's entry as the
 * forum gives it back.
 */
package QQForum;

public class OppUserInfo {

    public String uid;
    public int score;
}
