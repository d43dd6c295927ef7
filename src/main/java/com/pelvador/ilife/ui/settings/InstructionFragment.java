package com.pelvador.ilife.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelvador.ilife.R;

/** The instructions page of the bind-care wizard (BindCareWizardFragment, page 1). */
public class InstructionFragment extends Fragment
{
    public static InstructionFragment newInstance()
    {
        return new InstructionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.bindcare_wizard_step_instruction, container, false);
    }
}
