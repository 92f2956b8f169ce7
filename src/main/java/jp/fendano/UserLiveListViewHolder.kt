/*
 * Bundles the text, image and button views of one user live-list row into a single value.
 */
package jp.fendano

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

/**
 * Being a data class, equality and hashing compare all five view references.
 */
data class UserLiveListViewHolder(val castNameView: TextView, val startTimeView: TextView , val castImageView : ImageView,
                                  val enterLiveButton: Button, val alignmentTextView : TextView)
