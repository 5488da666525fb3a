package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.airtel.airteltalk.R;

/**
 * Starts a chat: the number typed here reopens MessageActivity on the chat with it.
 */
public class NewChatFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_chat, container, false);
        final EditText numberInput = view.findViewById(R.id.newChatNumber);
        view.findViewById(R.id.startChatButton).setOnClickListener(v -> {
            String number = numberInput.getText().toString().trim();
            if (number.length() > 0) {
                startActivity(new Intent(getActivity(), MessageActivity.class)
                        .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", number)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        });
        return view;
    }
}
