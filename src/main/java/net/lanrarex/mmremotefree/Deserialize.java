/*
 * Declares a single static flag, talkToMe, which starts out true.
 */
package net.lanrarex.mmremotefree;

public class Deserialize {
    public static boolean talkToMe = true;
}
