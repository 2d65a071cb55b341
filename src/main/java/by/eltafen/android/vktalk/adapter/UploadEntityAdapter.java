/*
 * Lists pending file uploads, each showing its target dialog (a chat or a single user), the file
 * name, the save type and the upload state. getView adds grouping on top of the base binding: the
 * dialog header is shown on the first row and wherever the dialog changes from the previous row,
 * so the list reads as grouped only when entries for the same dialog sit next to each other. init
 * picks the avatar and title source by dialog kind, switches the status icon, progress indicator
 * and error views by state, and always tags the delete view with the entity.
 */
package by.eltafen.android.vktalk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity.StateUpload;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.R;

import com.google.android.imageloader.ImageLoader;
import com.google.android.imageloader.ImageLoader.BindResult;

import java.util.List;

public class UploadEntityAdapter extends AbstractAdapterWithViewHolder<VkUploadEntity>  {

	public UploadEntityAdapter(Context c, List<VkUploadEntity> pList) {
		super(c, R.layout.upload_entity_item_layout, pList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Header visibility is decided per row because a recycled view may carry either state. For
		// dialogs A, A, B the headers are visible, gone, visible. Both items must have a non-null
		// dialog, since equals is called on the current one.
		if(position == 0){
			view.findViewById(R.id.dialogContainer).setVisibility(View.VISIBLE);
		} else {
			VkUploadEntity item = getItem(position);
			VkUploadEntity prevItem = getItem(position - 1);
			Dialog dialog = item.getDialog();
			Dialog prevDialog = prevItem.getDialog();
			if(dialog.equals(prevDialog)){
				view.findViewById(R.id.dialogContainer).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.dialogContainer).setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

	@Override
	public void init(ViewHolder v, VkUploadEntity item) {
		
		ImageView imageView = (ImageView) v.findViewById(R.id.icon);
		TextView textView = (TextView) v.findViewById(R.id.label);
		Dialog dialog = item.getDialog();
		// A dialog with an active chat value is treated as a multi-user chat and shows the chat
		// thumbnail and title. Otherwise the dialog's user supplies the photo and name.
		boolean isMultiChat = dialog.getChatActive() !=null; //chat
		if (isMultiChat) {
			BindResult bindResult = ImageLoader.get(getContext()).bind(this, imageView, dialog.getMultiThumbnailURI());
			// When the bind does not return OK, the placeholder drawable is shown.
			if (bindResult != BindResult.OK) {
				imageView.setImageResource(R.drawable.ph);
			}
			textView.setText(dialog.getTitle());
		} else {//user
			UserItem user = dialog.getUser();
			String photo = user.getPhoto();
			BindResult bindResult = ImageLoader.get(getContext()).bind(this, imageView, photo);
			if (bindResult != BindResult.OK) {
				imageView.setImageResource(R.drawable.ph);
			}
			textView.setText(user.getName());
		} 
		TextView fileNameTextView = (TextView) v.findViewById(R.id.fileName);
		// Only the last path segment of the file URI is shown as its name.
		fileNameTextView.setText(item.getUri().getLastPathSegment());
		
		StateUpload stateUpload = item.getStateUpload();
		String saveTypeValue = item.getSaveType();
		
		ImageView statusIcon = (ImageView) v.findViewById(R.id.statusIcon);
		View loadingInd = v.findViewById(R.id.indLoading);
		TextView percentTextView = (TextView) v.findViewById(R.id.percent);
		// NOT_STARTED uses INVISIBLE so the icon's space stays reserved. In progress, the icon is
		// hidden and the percentage is shown, for example "42%". Any other state leaves these
		// views unchanged.
		if (stateUpload == StateUpload.NOT_STARTED) {
			statusIcon.setVisibility(View.INVISIBLE);
			loadingInd.setVisibility(View.GONE);
		} else if (stateUpload == StateUpload.UPLOADED) {
			statusIcon.setVisibility(View.VISIBLE);
			statusIcon.setImageResource(R.drawable.ic_ok);
			loadingInd.setVisibility(View.GONE);
		} else if (stateUpload == StateUpload.ERROR) {
			statusIcon.setVisibility(View.VISIBLE);
			statusIcon.setImageResource(R.drawable.ic_error);
			loadingInd.setVisibility(View.GONE);
		} else if (stateUpload == StateUpload.IN_PROGRESS) {
			statusIcon.setVisibility(View.GONE);
			loadingInd.setVisibility(View.VISIBLE);
			percentTextView.setText(item.getProgress()+"%");
		}
		final TextView fileTypeTextView = (TextView) v.findViewById(R.id.fileType); 
		fileTypeTextView.setText(saveTypeValue);
		final TextView errorMessageView = (TextView) v.findViewById(R.id.errorMessage);
		// Only failed uploads show the delete button and the error text, with a null message shown
		// as empty. The delete view is tagged with the item in both branches.
		if(stateUpload == StateUpload.ERROR){
			final View deleteButton = v.findViewById(R.id.delete);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setTag(item);
			String errorMessage = item.getErrorMessage();
			if(errorMessage == null){
				errorMessage = "";
			}
			errorMessageView.setText(String.valueOf(errorMessage));
			errorMessageView.setVisibility(View.VISIBLE);
		} else {
			errorMessageView.setText("");
			errorMessageView.setVisibility(View.GONE);
			v.findViewById(R.id.delete).setVisibility(View.GONE);
			v.findViewById(R.id.delete).setTag(item);
		}
	}

}
