/*
 * Binds the project creation dialog's layout, a ScrollView tree, to typed final fields. Either
 * inflate overload creates the tree and passes its root to bind. bind looks up sixteen child views
 * in a fixed order and throws on the first one missing; the constructor then only stores them.
 * Each binding belongs to one inflated tree, and nothing here reads or validates what is typed
 * into the inputs.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

import com.zennotor.igneous.DialogEditText;
import com.zennotor.igneous.InfoTextView;
import com.zennotor.igneous.R;

import androidx.viewbinding.ViewBindings;

public final class CreateProjectBinding {
  @NonNull
  public final ScrollView rootView;

  @NonNull
  public final InfoTextView artifactInfo;

  @NonNull
  public final InfoTextView groupInfo;

  @NonNull
  public final DialogEditText inputArtifact;

  @NonNull
  public final DialogEditText inputGroup;

  @NonNull
  public final DialogEditText inputProjectName;

  @NonNull
  public final DialogEditText inputVersion;

  @NonNull
  public final TextView labelTemplate;

  @NonNull
  public final TextView labelVersion;

  @NonNull
  public final TextView location;

  @NonNull
  public final InfoTextView locationInfo;

  @NonNull
  public final InfoTextView projectNameInfo;

  @NonNull
  public final AppCompatSpinner spinnerTemplate;

  @NonNull
  public final AppCompatSpinner spinnerType;

  @NonNull
  public final LinearLayout typeMaven;

  @NonNull
  public final LinearLayout typeProject;

  @NonNull
  public final InfoTextView versionInfo;

  public CreateProjectBinding(@NonNull ScrollView rootView, @NonNull InfoTextView artifactInfo,
      @NonNull InfoTextView groupInfo, @NonNull DialogEditText inputArtifact,
      @NonNull DialogEditText inputGroup, @NonNull DialogEditText inputProjectName,
      @NonNull DialogEditText inputVersion, @NonNull TextView labelTemplate,
      @NonNull TextView labelVersion, @NonNull TextView location,
      @NonNull InfoTextView locationInfo, @NonNull InfoTextView projectNameInfo,
      @NonNull AppCompatSpinner spinnerTemplate,
      @NonNull AppCompatSpinner spinnerType, @NonNull LinearLayout typeMaven,
      @NonNull LinearLayout typeProject, @NonNull InfoTextView versionInfo) {
    this.rootView = rootView;
    this.artifactInfo = artifactInfo;
    this.groupInfo = groupInfo;
    this.inputArtifact = inputArtifact;
    this.inputGroup = inputGroup;
    this.inputProjectName = inputProjectName;
    this.inputVersion = inputVersion;
    this.labelTemplate = labelTemplate;
    this.labelVersion = labelVersion;
    this.location = location;
    this.locationInfo = locationInfo;
    this.projectNameInfo = projectNameInfo;
    this.spinnerTemplate = spinnerTemplate;
    this.spinnerType = spinnerType;
    this.typeMaven = typeMaven;
    this.typeProject = typeProject;
    this.versionInfo = versionInfo;
  }

  @NonNull
  public ScrollView getRootView() {
    // Returns the ScrollView that bind cast from its argument.
    return rootView;
  }

  @NonNull
  public static CreateProjectBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is never attached, so whoever
    // receives the binding must place getRootView in a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CreateProjectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached, which keeps the returned view the inflated root
    // rather than parent; attaching happens on the next lines only if requested.
    View root = inflater.inflate(R.layout.dialog_create_project, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CreateProjectBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so that a missing one can be named in the exception.
    int id;
    // Labeled block used as an early exit: a null lookup breaks here, leaving id set to the view
    // that failed so the code after the block can report it.
    missingId: {
      id = R.id.artifact_info;
      // findChildViewById returns null for an absent id and looks only below rootView, so an id
      // that names the root itself would not be found.
      InfoTextView artifactInfo = ViewBindings.findChildViewById(rootView, id);
      if (artifactInfo == null) {
        break missingId;
      }

      id = R.id.group_info;
      InfoTextView groupInfo = ViewBindings.findChildViewById(rootView, id);
      if (groupInfo == null) {
        break missingId;
      }

      id = R.id.input_artifact;
      DialogEditText inputArtifact = ViewBindings.findChildViewById(rootView, id);
      if (inputArtifact == null) {
        break missingId;
      }

      id = R.id.input_group;
      DialogEditText inputGroup = ViewBindings.findChildViewById(rootView, id);
      if (inputGroup == null) {
        break missingId;
      }

      id = R.id.input_project_name;
      DialogEditText inputProjectName = ViewBindings.findChildViewById(rootView, id);
      if (inputProjectName == null) {
        break missingId;
      }

      id = R.id.input_version;
      DialogEditText inputVersion = ViewBindings.findChildViewById(rootView, id);
      if (inputVersion == null) {
        break missingId;
      }

      id = R.id.labelTemplate;
      TextView labelTemplate = ViewBindings.findChildViewById(rootView, id);
      if (labelTemplate == null) {
        break missingId;
      }

      id = R.id.label_version;
      TextView labelVersion = ViewBindings.findChildViewById(rootView, id);
      if (labelVersion == null) {
        break missingId;
      }

      id = R.id.location;
      TextView location = ViewBindings.findChildViewById(rootView, id);
      if (location == null) {
        break missingId;
      }

      id = R.id.location_info;
      InfoTextView locationInfo = ViewBindings.findChildViewById(rootView, id);
      if (locationInfo == null) {
        break missingId;
      }

      id = R.id.project_name_info;
      InfoTextView projectNameInfo = ViewBindings.findChildViewById(rootView, id);
      if (projectNameInfo == null) {
        break missingId;
      }

      id = R.id.spinner_template;
      AppCompatSpinner spinnerTemplate = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTemplate == null) {
        break missingId;
      }

      id = R.id.spinner_type;
      AppCompatSpinner spinnerType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerType == null) {
        break missingId;
      }

      // findChildViewById finds views whatever their visibility, so both type_maven and
      // type_project must be present in the layout for bind to succeed.
      id = R.id.type_maven;
      LinearLayout typeMaven = ViewBindings.findChildViewById(rootView, id);
      if (typeMaven == null) {
        break missingId;
      }

      id = R.id.type_project;
      LinearLayout typeProject = ViewBindings.findChildViewById(rootView, id);
      if (typeProject == null) {
        break missingId;
      }

      id = R.id.version_info;
      InfoTextView versionInfo = ViewBindings.findChildViewById(rootView, id);
      if (versionInfo == null) {
        break missingId;
      }

      // The root is cast to ScrollView only after all sixteen lookups pass, so a different root
      // type throws ClassCastException instead of the missing-view error.
      return new CreateProjectBinding((ScrollView) rootView, artifactInfo, groupInfo, inputArtifact,
          inputGroup, inputProjectName, inputVersion, labelTemplate, labelVersion, location,
          locationInfo, projectNameInfo, spinnerTemplate, spinnerType, typeMaven, typeProject,
          versionInfo);
    }
    // Example: if input_group and version_info are both absent, input_group is reached first, so
    // id is R.id.input_group and only that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
