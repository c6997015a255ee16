/*
 * Lists the published Drive labels of a domain and turns them into this program's own label types,
 * and reads, sets or removes labels on single Drive files. The constructor builds one DriveLabels
 * client from stored admin credentials. listLabels uses that client to fetch the full label
 * definitions, then maps each field's options into a GoogleDriveLabelField. The per-file methods
 * work through a Drive client that the caller supplies. modifyFileLabel turns a
 * DriveLabelModificationCommand into a single ModifyLabelsRequest, and removeFileLabel sends a
 * request that removes a label.
 */
package com.zenrelix.ascema.google.jobrunner.actions;

import com.zenrelix.ascema.google.jobrunner.GoogleCredentialsFactory;
import com.zenrelix.ascema.google.jobrunner.ServiceFactory;
import com.zenrelix.ascema.indexingcommon.endpoint.google.DriveLabelFieldModification;
import com.zenrelix.ascema.indexingcommon.endpoint.google.DriveLabelModificationCommand;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabelField;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleLabelFieldSelectChoice;
import com.zenrelix.ascema.indexingcommon.endpoint.google.LabelFieldType;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Label;
import com.google.api.services.drive.model.LabelField;
import com.google.api.services.drive.model.LabelFieldModification;
import com.google.api.services.drive.model.LabelList;
import com.google.api.services.drive.model.LabelModification;
import com.google.api.services.drive.model.ModifyLabelsRequest;
import com.google.api.services.drive.model.ModifyLabelsResponse;
import com.google.api.services.drivelabels.v2.DriveLabels;
import com.google.api.services.drivelabels.v2.model.GoogleAppsDriveLabelsV2Field;
import com.google.api.services.drivelabels.v2.model.GoogleAppsDriveLabelsV2FieldDateOptions;
import com.google.api.services.drivelabels.v2.model.GoogleAppsDriveLabelsV2FieldIntegerOptions;
import com.google.api.services.drivelabels.v2.model.GoogleAppsDriveLabelsV2FieldSelectionOptions;
import com.google.api.services.drivelabels.v2.model.GoogleAppsDriveLabelsV2FieldSelectionOptionsChoice;
import com.google.api.services.drivelabels.v2.model.GoogleAppsDriveLabelsV2FieldTextOptions;
import com.google.api.services.drivelabels.v2.model.GoogleAppsDriveLabelsV2Label;
import com.google.api.services.drivelabels.v2.model.GoogleAppsDriveLabelsV2LabelProperties;
import com.google.api.services.drivelabels.v2.model.GoogleAppsDriveLabelsV2Lifecycle;
import com.google.api.services.drivelabels.v2.model.GoogleAppsDriveLabelsV2ListLabelsResponse;
import com.google.api.services.drivelabels.v2.model.GoogleTypeDate;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DriveLabelHelper {

    private static final Logger LOG = Logger.getLogger(DriveLabelHelper.class.getName());

    /**
     * Built once in the constructor and used only by listlabelsNative, so every label listing runs
     * with admin credentials.
     */
    private final DriveLabels driveLabels;

    public DriveLabelHelper() {
        // Stored admin credentials must exist, because calling get on an empty Optional throws
        // NoSuchElementException and the helper cannot be built.
        Optional<ServiceAccountCredentials> googleCreds = GoogleCredentialsFactory.getStoredCredentailsForAdmin();
        this.driveLabels = ServiceFactory.getInstance().getDriveLabelsFromCredentials(googleCreds.get());
    }

    /**
     * The raw label definitions as the Labels API returns them, which may be null if the response
     * holds no labels. An IOException is logged and gives an empty list, so callers cannot tell a
     * failure from a domain with no labels.
     */
    public List<GoogleAppsDriveLabelsV2Label> listlabelsNative() {
        try {
            // LABEL_VIEW_FULL asks for full label details, fields included, which
            // convertToOurLabelType needs. Admin access lists labels at domain level instead of
            // only those the caller can see.
            GoogleAppsDriveLabelsV2ListLabelsResponse resp = this.driveLabels.labels().list().set("view", "LABEL_VIEW_FULL").setUseAdminAccess(Boolean.TRUE).execute();
            return resp.getLabels();

        } catch (IOException ex) {
            Logger.getLogger(DriveLabelHelper.class.getName()).log(Level.WARNING, null, ex);
        }
        return Collections.emptyList();
    }

    public List<GoogleDriveLabel> listLabels(String hostname) {
        List<GoogleDriveLabel> ret = new ArrayList<>();
        List<GoogleAppsDriveLabelsV2Label> ll = listlabelsNative();
        // Guards against the null that listlabelsNative can return.
        if (ll == null) {
            ll = Collections.emptyList();
        }
        for (GoogleAppsDriveLabelsV2Label entry : ll) {
            GoogleAppsDriveLabelsV2Lifecycle lifecycle = entry.getLifecycle();
            // Only labels whose lifecycle state is exactly PUBLISHED are kept, so draft and
            // disabled labels, and any label with no lifecycle, are left out.
            if (lifecycle != null && lifecycle.getState() != null && lifecycle.getState().equals("PUBLISHED")) {
                Optional<GoogleDriveLabel> l = convertToOurLabelType(hostname, entry);
                if (l.isPresent()) {
                    ret.add(l.get());
                }

            }
        }
        LOG.log(Level.INFO, "found {0} gdrive labels", ret.size());
        return ret;
    }

    /**
     * Asks Drive for the labels set on the file and returns the first one whose id equals labelId.
     * It is empty when the file has no labels, no label matches, or the call throws IOException,
     * which is logged.
     */
    public Optional<Label> getLabelOnFileWithId(Drive drive, String fileId, String labelId) {
        try {
            LabelList resp = drive.files().listLabels(fileId).execute();
            if (resp.getLabels() == null) {
                return Optional.empty();
            }
            for (Label l : resp.getLabels()) {
                if (l.getId().equals(labelId)) {
                    return Optional.of(l);
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(DriveLabelHelper.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }

    /**
     * Searches only the fields of the Label object passed in; no request is sent. It returns the
     * field whose id equals fieldId, or empty if there is none.
     */
    public Optional<LabelField> getCurrentLabelFieldForFile(Drive drive, Label l, String fieldId) throws IOException {

        for (LabelField f : l.getFields().values()) {
            if (f.getId().equals(fieldId)) {
                return Optional.of(f);
            }
        }

        return Optional.empty();
    }

    /**
     * Sends one LabelModification with removeLabel set and an empty field list. The result is true
     * whenever the call returns, because failures reach the caller as IOException.
     */
    public boolean removeFileLabel(Drive drive, String fileId, String labelId) throws IOException {

        ModifyLabelsRequest content = new ModifyLabelsRequest();
        List<LabelModification> mods = new ArrayList<>();
        content.setLabelModifications(mods);

        LabelModification mod = new LabelModification();
        mod.setRemoveLabel(true);
        mods.add(mod);

        List<LabelFieldModification> fMods = new ArrayList<>();
        mod.setFieldModifications(fMods);

        mod.setLabelId(labelId);

        ModifyLabelsResponse ret = drive.files().modifyLabels(fileId, content).execute();

        return true;
    }

    /**
     * Builds one LabelModification for the command's label, with one LabelFieldModification per
     * input field, and sends it in a single modifyLabels call. It returns the first modified label
     * Drive reports, or empty when Drive reports none.
     */
    public Optional<Label> modifyFileLabel(Drive drive, String fileId, DriveLabelModificationCommand in) throws IOException {

        ModifyLabelsRequest content = new ModifyLabelsRequest();
        List<LabelModification> mods = new ArrayList<>();
        content.setLabelModifications(mods);

        LabelModification mod = new LabelModification();
        mods.add(mod);

        List<LabelFieldModification> fMods = new ArrayList<>();
        mod.setFieldModifications(fMods);

        mod.setLabelId(in.getLabelId());

        for (DriveLabelFieldModification field : in.getFields()) {
            LabelFieldModification fieldMod = new LabelFieldModification();
            fMods.add(fieldMod);

            fieldMod.setFieldId(field.getFieldId());
            // Each case sets only the value list matching the field type; a field without a type
            // (saved for undo when it had no value) has its values unset.
            switch (field.getFieldType()) {
                case null -> {
                    fieldMod.setUnsetValues(true);
                }
                case DATE -> {
                    fieldMod.setSetDateValues(DateConverter.fromJavaDate(field.getDateValues()));
                }
                case INTEGER -> {
                    fieldMod.setSetIntegerValues(field.getIntegerValues());
                }
                case SELECTION -> {
                    List<String> vals = new ArrayList<>();
                    for (GoogleLabelFieldSelectChoice choice : field.getSelectionValues()) {
                        // Drive expects selection choice ids, so only the id of each choice is
                        // sent; display names and descriptions are dropped.
                        vals.add(choice.getId());
                    }

                    fieldMod.setSetSelectionValues(vals);
                }
                case TEXT -> {
                    fieldMod.setSetTextValues(field.getTextValues());
                }
                case USER -> {
                    fieldMod.setSetUserValues(field.getUserValues());
                }

            }
        }

        ModifyLabelsResponse ret = drive.files().modifyLabels(fileId, content).execute();

        List<Label> labels = ret.getModifiedLabels();
        if (labels.isEmpty()) {
            LOG.info("no label changed");
            return Optional.empty();
        }
        // One request carries one label modification, so more than one modified label is only
        // logged, and the first is still returned.
        if (labels.size() > 1) {
            LOG.log(Level.WARNING, "multiple label added?? {0}", labels.size());
        }
        return Optional.of(labels.get(0));
    }

    /**
     * Maps one API label into a GoogleDriveLabel, or gives empty when the label has no properties.
     * Each field is typed by the first options object found, in the order date, text, integer,
     * user, selection. A field with none of these is not added, so the result can hold fewer
     * fields than the source.
     */
    private Optional<GoogleDriveLabel> convertToOurLabelType(String hostname, GoogleAppsDriveLabelsV2Label entry) {
        GoogleAppsDriveLabelsV2LabelProperties properties = entry.getProperties();
        if (properties != null) {
            GoogleDriveLabel googleLabel = new GoogleDriveLabel(hostname, entry.getId(), entry.getName(), properties.getTitle(), properties.getDescription());

            List<GoogleDriveLabelField> fields = new ArrayList<>();
            if (entry.getFields() != null) {
                for (GoogleAppsDriveLabelsV2Field f : entry.getFields()) {

                    GoogleDriveLabelField googleField = new GoogleDriveLabelField();
                    googleField.setId(f.getId());

                    if (f.getProperties() != null) {
                        googleField.setDisplayName(f.getProperties().getDisplayName());
                    }
                    if (f.getDateOptions() != null) {
                        googleField.setFieldType(LabelFieldType.DATE);
                        GoogleAppsDriveLabelsV2FieldDateOptions opt = f.getDateOptions();

                        GoogleTypeDate max = opt.getMaxValue();
                        GoogleTypeDate min = opt.getMinValue();
                        if (max != null) {
                            // Google dates number months from 1 but GregorianCalendar numbers them
                            // from 0, so 1 is taken off. For example, month 3 becomes 2, which is
                            // Calendar.MARCH.
                            Date date = new GregorianCalendar(max.getYear(), max.getMonth() - 1, max.getDay()).getTime();
                            googleField.setMaxDateValue(date);
                        }

                        if (min != null) {
                            // The minimum date is converted the same way as the maximum date
                            // above.
                            Date date = new GregorianCalendar(min.getYear(), min.getMonth() - 1, min.getDay()).getTime();
                            googleField.setMinDateValue(date);
                        }
                        fields.add(googleField);
                    } else if (f.getTextOptions() != null) {
                        googleField.setFieldType(LabelFieldType.TEXT);
                        GoogleAppsDriveLabelsV2FieldTextOptions opt = f.getTextOptions();
                        // Length limits are copied only when present, so an unset limit leaves the
                        // field's default value.
                        if (opt.getMaxLength() != null) {
                            googleField.setMaxLength(opt.getMaxLength());
                        }
                        if (opt.getMinLength() != null) {
                            googleField.setMinLength(opt.getMinLength());
                        }
                        fields.add(googleField);
                    } else if (f.getIntegerOptions() != null) {
                        googleField.setFieldType(LabelFieldType.INTEGER);
                        GoogleAppsDriveLabelsV2FieldIntegerOptions opt = f.getIntegerOptions();
                        Long max = opt.getMaxValue();
                        Long min = opt.getMinValue();
                        // Integer bounds are likewise copied only when the API sets them.
                        if (max != null) {
                            googleField.setMaxValue(max);
                        }
                        if (min != null) {
                            googleField.setMinValue(min);
                        }
                        fields.add(googleField);
                    } else if (f.getUserOptions() != null) {
                        googleField.setFieldType(LabelFieldType.USER);
                        // The user options hold only list options, no emails, so the list is empty.
                        googleField.setEmails(new ArrayList<>());
                        fields.add(googleField);
                    } else if (f.getSelectionOptions() != null) {
                        googleField.setFieldType(LabelFieldType.SELECTION);

                        GoogleAppsDriveLabelsV2FieldSelectionOptions opt = f.getSelectionOptions();

                        List<GoogleLabelFieldSelectChoice> choicestoAdd = new ArrayList<>();
                        for (GoogleAppsDriveLabelsV2FieldSelectionOptionsChoice choice : opt.getChoices()) {
                            // A choice without properties is skipped, so a selection field may
                            // show fewer choices than the label defines.
                            if (choice.getProperties() != null) {
                                String displayName = choice.getProperties().getDisplayName();
                                String desc = choice.getProperties().getDescription();

                                GoogleLabelFieldSelectChoice gChoice = new GoogleLabelFieldSelectChoice(choice.getId(), displayName, desc);
                                choicestoAdd.add(gChoice);

                            }
                        }

                        googleField.setChoices(choicestoAdd);
                        fields.add(googleField);

                    }
                }
            }
            googleLabel.setFields(fields);
            return Optional.of(googleLabel);
        }
        return Optional.empty();

    }

}
