/*
 * Gives the rotating cube its surface. It builds a texture from the application's shared image and
 * attaches it to a new appearance, together with the inherited material, which the base class then
 * renders every frame.
 */
package com.sonyericsson.javatest.mobile3d;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Texture2D;

/**
 * Demo renderer class.
 * 
 */
public class Demo extends DemoBase{

    protected void applyAppearance()
    {
        iImage = Mobile3D.getInstance().getImageTexture();
        Image2D image = new Image2D(Image2D.RGB, iImage);
        Texture2D texture = new Texture2D(image);
        texture.setFiltering(Texture2D.FILTER_NEAREST,Texture2D.FILTER_NEAREST);
        texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
        // Modulate multiplies the texel by the lit material colour, so the white diffuse and
        // specular colours set below keep the image's own tones.
        texture.setBlending(Texture2D.FUNC_MODULATE);
        
        iAppearance = new Appearance();
        iAppearance.setTexture(0, texture);
        iAppearance.setMaterial(iMaterial);
        // Colours set after setMaterial still apply, because the appearance refers to this same
        // Material object.
        iMaterial.setColor(Material.DIFFUSE, 0xffffffff);
        iMaterial.setColor(Material.SPECULAR, 0xffffffff);
        iMaterial.setShininess(100.0F);
        
    }

}
