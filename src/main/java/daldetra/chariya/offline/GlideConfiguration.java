package daldetra.chariya.offline;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // This assigns the PREFER_ARGB_8888 decode preference, four bytes per pixel, to builder.g.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
