package com.sylevia.firstbase.cropimage;

/**
 * An image entry of an IImageList. The lists only hand entries around by identity, so it declares
 * no members.
 */
public interface IImage {
}
