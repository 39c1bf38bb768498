package com.torralix.fragment;

import android.support.v4.app.Fragment;

/**
 * 基础Fragment
 *
 */
public abstract class BaseFragment extends Fragment {
}
