package androidx.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import org.json.JSONObject;

import unnamed.StringProtectedV1;

public final class Window$1 implements View.OnClickListener {
    private static short[] encodedChars = {};
    public final CheckBox f$0;
    public final Context f$1;
    public final JSONObject f$2;
    public final Dialog f$3;

    // Reverses the per-position character masking of protected strings.
    private static String unmask(String s) {
        StringBuilder builder = new StringBuilder();
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            switch (i % 4) {
                case 0:
                    {
                        builder.append((char) (cs[i] ^ 0x53a57a51));
                        break;
                    }
                case 1:
                    {
                        builder.append((char) (cs[i] ^ 0x3e1570e4));
                        break;
                    }
                case 2:
                    {
                        builder.append((char) (cs[i] ^ 0x265d8887));
                        break;
                    }
                default:
                    {
                        builder.append((char) ~cs[i]);
                        break;
                    }
            }
        }
        return builder.toString();
    }

    public Window$1(CheckBox view, Context context, JSONObject jsonObject, Dialog dialog) {
        this.f$0 = view;
        this.f$1 = context;
        this.f$2 = jsonObject;
        this.f$3 = dialog;
    }

    // Builds a string from a range of the encoded table, xor-ing each entry with the key.
    private static String sliceChars(int start, int end, int key) {
        char[] cs = new char[end - start];
        for (int index = 0; index < end - start; index++) {
            cs[index] = (char) (encodedChars[start + index] ^ key);
        }
        return new String(cs);
    }

    @Override // android.view.View.OnClickListener
    @StringProtectedV1
    public final void onClick(View view) {
        unmask(Window$7.decode(new byte[]{}, sliceChars(0, 6, -31845), 14093)).intern();
        Window.access$36400(f$0, f$1, f$2, f$3);
    }
}
