package com.veldevel.sara;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(f_2 options) {
		// Decode images with 8 bits per channel for accurate colors
		options.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
