/*
 * Carries one module's name and label together with the list-screen state tied to it: the chosen
 * filter and sort, name-field lists and detail metadata maps set by other code. It is Serializable
 * so it can travel in a Bundle, as HomeActivity does under JOFORCE_MODULE. The JSON arrays and
 * maps are transient, so a deserialized copy has them null rather than the empty values the
 * constructor gives, while the int and String fields survive.
 */
package com;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class JoforceModule implements Serializable {
    private final String moduleName;
    private final String moduleLabel;
    /**
     * selectedFilter stays -1 until setSelectedFilter is called. selectedSort holds a view id and
     * starts at R.id.sort_atoz.
     */
    private int selectedFilter,selectedSort;
    /**
     * nameFields, relatednameFields and isReference stay null until their setters run, while
     * sortNameFields and selectedModule start as "".
     */
    private String sortNameFields,nameFields,relatednameFields,selectedModule,isReference;
    /**
     * The constructor does not set filters, so getFilters returns null until setFilters is called.
     */
    private transient JSONArray[] filters;
    private transient JSONArray nameFieldsArr,relatednameFieldsArr;
    private transient Map<String,Map<String,String>> SUMMARY_DATA,HEADER_DATA,OTHER_DATA,TYPE_DATA,RELATED_MENU;


    public JoforceModule(String name, String label) {
        selectedFilter = -1;
        selectedSort = R.id.sort_atoz;
        sortNameFields = "";
        selectedModule = "";
        moduleLabel = label;
        moduleName = name;
        nameFieldsArr = new JSONArray();
        relatednameFieldsArr = new JSONArray();
        SUMMARY_DATA = new HashMap<>();
        HEADER_DATA = new HashMap<>();
        OTHER_DATA = new HashMap<>();
        TYPE_DATA = new HashMap<>();
        RELATED_MENU = new HashMap<>();
    }


    public JSONArray[] getFilters() {
        return filters;
    }

    public String getName() {
        return moduleName;
    }

    public String getLabel() {
        return moduleLabel;
    }

    /**
     * Takes varargs, so setFilters() with no arguments stores an empty array, not null. A passed
     * array is kept as given, so later changes to it show through getFilters.
     */
    public void setFilters(JSONArray... filters){
        try {
            this.filters = filters;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public int getSelectedFilter(){
        return selectedFilter;
    }

    public void setSelectedFilter(int index){
        try {
            selectedFilter = index;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public int getSelectedSort() {
        return selectedSort;
    }

    public void setSelectedSort(int id) {
        try {
            this.selectedSort = id;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSortNameFields() {
        return sortNameFields;
    }

    public void setSortNameFields(String nameFields) {
        try {
            this.sortNameFields = nameFields;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets the name-field array and the module it belongs to together; selectedModule has no other
     * setter.
     */
    public void setNameFields(JSONArray nameFields,String selectedModule){
        try {
            this.nameFieldsArr = nameFields;
            this.selectedModule = selectedModule;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getSelectedModule(){
        return selectedModule;
    }

    public JSONArray getNameFields(){
        return nameFieldsArr;
    }

    public void setNameFieldsStr(String nameFields){
        try {
            this.nameFields = nameFields;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getNameFieldsStr(){
        return nameFields;
    }

    public void setRelatedNameFields(JSONArray nameFields){
        try {
            this.relatednameFieldsArr = nameFields;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public JSONArray getRelatedNameFields(){
        return relatednameFieldsArr;
    }

    public void setRelatedNameFieldsStr(String nameFields){
        try {
            this.relatednameFields = nameFields;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getRelatedNameFieldsStr(){
        return relatednameFields;
    }

    public void setIsReference(String isReference){
        try {
            this.isReference = isReference;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored string as is, null until setIsReference is called; it is not turned into
     * a boolean.
     */
    public String isReference(){
        return isReference;
    }

    /**
     * Stores the four maps by reference, without copying. The related menus are set separately
     * through setRelatedMenus.
     */
    public void setModuleDetails(Map<String,Map<String,String>> SUMMARY_DATA,Map<String,Map<String,String>> HEADER_DATA,Map<String,Map<String,String>> OTHER_DATA,Map<String,Map<String,String>> TYPE_DATA){
        try {
            this.SUMMARY_DATA = SUMMARY_DATA;
            this.HEADER_DATA = HEADER_DATA;
            this.OTHER_DATA = OTHER_DATA;
            this.TYPE_DATA = TYPE_DATA;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This and the other map getters return the stored maps themselves, so a caller's changes
     * alter this module's data.
     */
    public Map<String,Map<String,String>> getSummaryData(){
        return this.SUMMARY_DATA;
    }

    public Map<String,Map<String,String>> getHeaderData(){
        return this.HEADER_DATA;
    }

    public Map<String,Map<String,String>> getOtherData(){
        return this.OTHER_DATA;
    }

    public Map<String,Map<String,String>> getTypeObj(){
        return this.TYPE_DATA;
    }

    public void setRelatedMenus(Map<String,Map<String,String>> RELATED_MENU){
        this.RELATED_MENU = RELATED_MENU;
    }

    public Map<String,Map<String,String>> getRelatedMenus(){
        return this.RELATED_MENU;
    }
}
