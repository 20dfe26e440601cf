/*
 * Speed control type with two choices, SMS and Package.
 */
package com.bridevel.slidewindow;

public enum SpeedControlTypeEnum {
    SMS,
    Package
}
