// Stand-in for ImagePicker's ReturnMode.
package com.esafirm.imagepicker.features;

public enum ReturnMode { ALL }
