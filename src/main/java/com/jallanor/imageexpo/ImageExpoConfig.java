package com.jallanor.imageexpo;

import com.jallanor.rsf.Version;

import java.net.URL;

/**
 * Name, version and resource folder of the viewer.
 */
public class ImageExpoConfig
{
    private static final String PATH = "/data/imageexpo";

    public static final URL splashPng = ImageExpoConfig.class.getResource(PATH + "/splash.png");

    private ImageExpoConfig()
    {
    }

    public static String getName()
    {
        return "ImageExpo";
    }

    public static String getNameWithVersion()
    {
        return getName() + " " + Version.getVersion();
    }

    /**
     * Classpath folder of the viewer's own resources.
     */
    public static String getPath()
    {
        return PATH;
    }
}
