/*
 * Inflates a form with a group-name field and a number field, and on the start button sends
 * MessageActivity an intent chosen by which fields are filled. Nothing happens when the number
 * field is empty, even if a group name was typed.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.airtel.airteltalk.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Starts a chat: the number typed here reopens MessageActivity on the chat with it; a group name
 * with numbers separated by commas reopens it on a new group of them.
 */
public class NewChatFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_chat, container, false);
        final EditText groupNameInput = view.findViewById(R.id.newChatGroupName);
        final EditText numberInput = view.findViewById(R.id.newChatNumber);
        view.findViewById(R.id.startChatButton).setOnClickListener(v -> {
            String number = numberInput.getText().toString().trim();
            String groupName = groupNameInput.getText().toString().trim();
            // FLAG_ACTIVITY_SINGLE_TOP lets a MessageActivity already on top of the task take this
            // intent instead of a second copy being stacked over it.
            Intent intent = new Intent(getActivity(), MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (number.length() > 0 && groupName.length() > 0) {
                // Commas with any surrounding spaces separate the numbers. For example, "123 ,
                // 456,789" gives the three entries 123, 456 and 789, and a trailing comma adds no
                // empty entry.
                startActivity(intent.putExtra("groupname", groupName)
                        .putStringArrayListExtra("selectednumbers", new ArrayList<>(Arrays.asList(number.split("\\s*,\\s*")))));
            } else if (number.length() > 0) {
                // With no group name, only the single number is sent, under a package-qualified
                // extra key rather than the short keys of the group case.
                startActivity(intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", number));
            }
        });
        return view;
    }
}
