package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.PlanilhaXlsx;
import erp.telas.Aplicativo;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Gera planilha Excel (xlsx) com a classificacao fiscal a partir do ResultSet
 * informado, com as colunas hierarquizadas nos grupos Identificacao, ICMS, IPI,
 * PIS, COFINS, Natureza da receita e Mensagem fiscal.
 *
 * FORMATACAO
 * ==========
 * - Cabecalho identificando a empresa (razao social, CNPJ e inscricao estadual),
 * o filtro que foi aplicado, a data de emissao e o usuario.
 * - Grupos de colunas por cor, cores de fundo alternadas por linha (zebrado),
 * celulas com borda, congelamento do cabecalho e filtro automatico.
 * - Aba "Legenda" explicando os codigos de SITUACAO ICMS, REDUCAO e ORIGEM e,
 * para CST, CSOSN, REGRA FISCAL e MENSAGEM usados, a descricao obtida do banco.
 * - Impressao em paisagem com repeticao do cabecalho em cada pagina.
 *
 * O arquivo e gravado na subpasta "excel" da pasta do sistema.
 */
public class ExportaClassFiscalXlsx {

	// {nome do campo no ResultSet, titulo da coluna, tipo, largura, grupo}
	// tipo: C=codigo (centralizado), T=texto, V=valor/aliquota (%), S=situacao ICMS
	//       O=origem, R=reduz sobre, F=sim/nao
	// grupo: indice do cabecalho agrupado
	private static final String[][] COLUNAS = {
		{"NCM",          "NCM",                          "C", "13", "0"},
		{"DESCRICAONCM", "Descrição",                    "T", "42", "0"},
		{"CEST",         "CEST",                         "C", "11", "1"},
		{"TIPOFISC",     "Situação ICMS",                "S", "15", "1"},
		{"SITTRIB",      "CST ICMS",                     "C", "9",  "1"},
		{"CSOSN",        "CSOSN",                        "C", "8",  "1"},
		{"ALIQICMS",     "Alíq. ICMS %",                 "V", "11", "1"},
		{"TPREDICMS",    "Reduz sobre",                  "R", "11", "1"},
		{"REDICMS",      "Redução %",                    "V", "10", "1"},
		{"MARGVLRAGREG", "Margem agreg. (MVA) %",        "V", "13", "1"},
		{"INCIDEFCP",    "Incide FCP",                   "F", "9",  "1"},
		{"ORIGEM",       "Origem",                       "O", "26", "1"},
		{"CODREGRA",     "Regra fiscal",                 "C", "9",  "1"},
		{"ALIQIPI",      "Alíq. IPI %",                  "V", "10", "2"},
		{"CSTPISENT",    "CST entrada",                  "C", "9",  "3"},
		{"ALIQPISENT",   "Alíq. entrada %",              "V", "10", "3"},
		{"CSTPISSAI",    "CST saída",                    "C", "9",  "3"},
		{"ALIQPISSAI",   "Alíq. saída %",                "V", "10", "3"},
		{"CSTCOFINSENT", "CST entrada",                  "C", "9",  "4"},
		{"ALIQCOFINSENT","Alíq. entrada %",              "V", "10", "4"},
		{"CSTCOFINSSAI", "CST saída",                    "C", "9",  "4"},
		{"ALIQCOFINSSAI","Alíq. saída %",                "V", "10", "4"},
		{"CODNATREC",    "Cód. natureza",                "C", "10", "5"},
		{"DESCNATREC",   "Descrição da natureza da receita","T", "40", "5"},
		{"CODMENS",      "Cód. mensagem",                "C", "10", "6"}
	};

	// titulos dos grupos de colunas e cores dos cabecalhos (preenchimento)
	private static final String[] GRUPOS     = {"Identificação","ICMS","IPI","PIS","COFINS","Natureza da receita","Mensagem fiscal"};
	private static final String[] COR_GRUPOS = {"1F4E78","2E75B6","548235","C55A11","7F6000","7030A0","595959"};

	// descricao fixa da ORIGEM, indexada pelo codigo (0 a 8)
	private static final String[] ORIGENS = {
		"0 - Nacional","1 - Estrangeira, importação direta","2 - Estrangeira, mercado interno",
		"3 - Nacional, importação > 40% e <= 70%","4 - Nacional, processos produtivos básicos","5 - Nacional, importação <= 40%",
		"6 - Estrangeira, imp. direta sem similar","7 - Estrangeira, merc. interno sem similar","8 - Nacional, importação > 70%"
	};

	private static final int LIN_GRUPOS = 5; // linha dos titulos de grupo
	private static final int LIN_TITULOS= 6; // linha do cabecalho de colunas
	private static final int LIN_DADOS  = 7; // primeira linha de dados

	public static File gera(Connection con, ResultSet rs, String sFiltros) throws Exception {

		PlanilhaXlsx pl = new PlanilhaXlsx();
		PlanilhaXlsx.Aba aba = pl.novaAba("Classificação Fiscal");

		// estilos de cabecalho (negrito/titulo)
		int estTitulo = pl.estilo(new PlanilhaXlsx.Estilo().negrito().tamanho(14).corFonte("1F4E78"));
		int estInfo   = pl.estilo(new PlanilhaXlsx.Estilo());
		int estTituloCol = pl.estilo(new PlanilhaXlsx.Estilo().negrito().fundo("D9E1F2").borda().alinha("center").quebra());

		aba.texto(0, 0, "Relatório de Classificação Fiscal (NCM)", estTitulo);
		aba.altura(0, 22);
		aba.texto(1, 0, "Empresa: " + Funcoes.getRazFilial(con) + "   |   CNPJ: " + Funcoes.getCNPJFilial(con) + "   |   Insc. Est.: " + Funcoes.getInscEstFilial(con), estInfo);
		String filtros = sFiltros == null ? "" : sFiltros.trim();
		aba.texto(2, 0, "Filtros: " + (filtros.length() > 0 ? filtros : "nenhum (classificações ativas)"), estInfo);
		aba.texto(3, 0, "Emitido em " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new java.util.Date()) + " por " + Aplicativo.strUsuario, estInfo);
		aba.altura(4, 6);

		// cabecalho hierarquizado: grupos agregando colunas (relacionadas)
		int ini = 0;
		for (int j = 0; j <= COLUNAS.length; j++) {
			// Closes a run of same-group columns when the group index changes or, at the sentinel
			// j == COLUNAS.length, after the last column. The loop runs one past the end so the
			// final group is written too. Columns of a group must stay adjacent in COLUNAS, or the
			// group title is emitted twice.
			if (j == COLUNAS.length || !COLUNAS[j][4].equals(COLUNAS[ini][4])) {
				int g = Integer.parseInt(COLUNAS[ini][4]);
				// One fill style per group, taken from COR_GRUPOS by the group index, so GRUPOS
				// and COR_GRUPOS must have an entry for every index used in COLUNAS.
				int estGrupo = pl.estilo(new PlanilhaXlsx.Estilo().negrito().corFonte("FFFFFF").fundo(COR_GRUPOS[g]).borda().alinha("center"));
				aba.texto(LIN_GRUPOS, ini, GRUPOS[g], estGrupo);
				// Cells covered by the merge still get the style, so border and fill show across
				// the whole merged span.
				for (int k = ini + 1; k < j; k++)
					aba.vazio(LIN_GRUPOS, k, estGrupo);
				// A single-column group is not merged; the merge only runs when the group spans at
				// least two columns.
				if (j - 1 > ini)
					aba.mescla(LIN_GRUPOS, ini, LIN_GRUPOS, j - 1);
				ini = j;
			}
		}

		// cabecalho das colunas
		for (int j = 0; j < COLUNAS.length; j++) {
			aba.texto(LIN_TITULOS, j, COLUNAS[j][1], estTituloCol);
			aba.largura(j, Double.parseDouble(COLUNAS[j][3]));
		}
		aba.altura(LIN_TITULOS, 32);

		// dados (zebrado) e coleta dos codigos usados pra montar a legenda
		Set<String> cstIcms = new TreeSet<>();
		Set<String> csosn = new TreeSet<>();
		Set<String> regras = new TreeSet<>();
		Set<String> cstPis = new TreeSet<>();
		Set<String> cstCofins = new TreeSet<>();
		Set<String> mensagens = new TreeSet<>();

		int lin = LIN_DADOS;
		int n = 0;
		while (rs.next()) {
			boolean zebra = (n % 2) == 1;
			for (int j = 0; j < COLUNAS.length; j++) {
				String campo = COLUNAS[j][0];
				String tipo = COLUNAS[j][2];
				if ("V".equals(tipo)) {
					BigDecimal v = rs.getBigDecimal(campo);
					// A style is registered per cell; the zebra flag alternates it row by row,
					// with odd rows (n = 1, 3, ...) getting the grey fill.
					int est = pl.estilo(estiloDado(zebra, "right", "0.00###"));
					aba.numero(lin, j, v, est);
				}
				else {
					// Everything but V columns is read as text, so codes such as "00" or "0102"
					// keep their leading zeros.
					String s = rs.getString(campo);
					s = s == null ? "" : s.trim();
					if ("S".equals(tipo))
						s = traduzSituacao(s);
					else if ("R".equals(tipo))
						s = s.equals("B") ? "Base" : (s.equals("V") ? "Valor" : s);
					else if ("F".equals(tipo))
						s = s.equals("S") ? "Sim" : (s.equals("N") ? "Não" : s);
					else if ("O".equals(tipo))
						s = (s.length() == 1 && s.charAt(0) >= '0' && s.charAt(0) <= '8') ? ORIGENS[s.charAt(0) - '0'] : s;
					String alinha = ("C".equals(tipo) || "S".equals(tipo) || "R".equals(tipo) || "F".equals(tipo)) ? "center" : "left";
					aba.texto(lin, j, s, pl.estilo(estiloDado(zebra, alinha, "@")));
					// Only non-empty values feed the legend sets. The legend collects the
					// displayed value, so codes must not be translated for these fields.
					if (s.length() > 0) {
						if (campo.equals("SITTRIB"))
							cstIcms.add(s);
						else if (campo.equals("CSOSN"))
							csosn.add(s);
						else if (campo.equals("CODREGRA"))
							regras.add(s);
						else if (campo.startsWith("CSTPIS"))
							cstPis.add(s);
						else if (campo.startsWith("CSTCOFINS"))
							cstCofins.add(s);
						else if (campo.equals("CODMENS"))
							mensagens.add(s);
					}
				}
			}
			lin++;
			n++;
		}
		// With no rows, a notice is written at the first data row so the sheet is not left with
		// only headers.
		if (n == 0)
			aba.texto(LIN_DADOS, 0, "Nenhuma classificação encontrada com os filtros informados.", estInfo);

		// congela cabecalho da tabela (linhas 0..6) e as colunas de identificacao (NCM e descricao)
		aba.congela(LIN_DADOS, 2);
		// guarda textos mistos (SITTRIB="00", "0001") pra nao virarem numero e perderem zeros
		// (so atua nas linhas realmente gravadas)
		aba.ignoraNumeroComoTexto(LIN_DADOS, 0, Math.max(LIN_DADOS, lin - 1), COLUNAS.length - 1);
		// filtro automatico no cabecalho
		aba.filtro(LIN_TITULOS, 0, COLUNAS.length - 1, Math.max(LIN_TITULOS, lin - 1));

		// layout de impressao: paisagem, repete cabecalho em cada pagina
		aba.paisagem();
		// Both the group row and the column-title row repeat on every printed page.
		aba.repeteNaImpressao(LIN_GRUPOS, LIN_TITULOS);
		aba.ocultaGrade();

		// ===== aba Legenda =====
		montaLegenda(pl, con, cstIcms, csosn, regras, cstPis, cstCofins, mensagens);

		File pasta = new File(Aplicativo.pastaSistema + "/excel");
		if (!pasta.exists())
			pasta.mkdirs();
		
		// The timestamp in the name gives each export its own file unless two runs fall in the
		// same second.
		File arquivo = new File(pasta, "ClassificacaoFiscal_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date()) + ".xlsx");
		pl.grava(arquivo);

		return arquivo;
	}

	private static PlanilhaXlsx.Estilo estiloDado(boolean zebra, String alinha, String formato) {
		PlanilhaXlsx.Estilo e = new PlanilhaXlsx.Estilo().borda().alinha(alinha).formato(formato);
		if (zebra)
			e.fundo("F2F2F2");
		return e;
	}

	private static String traduzSituacao(String s) {
		if (s.equals("TT"))
			return "Trib. Integral";
		if (s.equals("FF"))
			return "Subst. Trib.";
		if (s.equals("II"))
			return "Isento";
		if (s.equals("NN"))
			return "Não incide";
		return s;
	}

	// ================= Aba Legenda =================
	private static int linLegenda;

	private static void montaLegenda(PlanilhaXlsx pl, Connection con, Set<String> cstIcms, Set<String> csosn, Set<String> regras, Set<String> cstPis, Set<String> cstCofins, Set<String> usadas) {
		PlanilhaXlsx.Aba aba = pl.novaAba("Legenda");
		aba.largura(0, 16);
		aba.largura(1, 110);
		aba.ocultaGrade();
		linLegenda = 0;
		aba.texto(linLegenda++, 0, "Legenda dos códigos usados na planilha", pl.estilo(new PlanilhaXlsx.Estilo().negrito().tamanho(14).corFonte("1F4E78")));
		aba.altura(0, 22);
		// Leaves a blank row under the title.
		linLegenda++;

		// fixos: Situacao ICMS
		Map<String, String> situacao = new TreeMap<>();
		situacao.put("TT", "Tributação integral");
		situacao.put("FF", "Substituição tributária");
		situacao.put("II", "Isento");
		situacao.put("NN", "Não incide");
		secao(pl, aba, "Situação do ICMS (coluna 'Situação ICMS': TT, FF, II, NN)", situacao);

		// fixos: Reduz sobre
		Map<String, String> reducao = new TreeMap<>();
		reducao.put("Base", "A redução incide sobre a base de cálculo do ICMS");
		reducao.put("Valor", "A redução incide sobre o valor do ICMS");
		secao(pl, aba, "Redução do ICMS (coluna 'Reduz sobre')", reducao);

		// fixo: Origem
		Map<String, String> origens = new TreeMap<>();
		origens.put("0", "Nacional, exceto as indicadas nos códigos 3, 4, 5 e 8");
		origens.put("1", "Estrangeira - importação direta, exceto a indicada no código 6");
		origens.put("2", "Estrangeira - adquirida no mercado interno, exceto a indicada no código 7");
		origens.put("3", "Nacional, mercadoria ou bem com conteúdo de importação superior a 40% e inferior ou igual a 70%");
		origens.put("4", "Nacional, cuja produção tenha sido feita em conformidade com os processos produtivos básicos (Decreto nº 288/67 e Leis 8.248/91, 8.387/91, 10.176/01 e 11.484/07)");
		origens.put("5", "Nacional, mercadoria ou bem com conteúdo de importação inferior ou igual a 40%");
		origens.put("6", "Estrangeira - importação direta, sem similar nacional, constante em lista da CAMEX e gás natural");
		origens.put("7", "Estrangeira - adquirida no mercado interno, sem similar nacional, constante em lista da CAMEX e gás natural");
		origens.put("8", "Nacional, mercadoria ou bem com conteúdo de importação superior a 70%");
		secao(pl, aba, "Origem da mercadoria (coluna 'Origem')", origens);

		// dinamicos: So os CST/CSOSN/regras que de fato apareceram na planilha, com a
		// descricao vinda das respectivas tabelas
		secaoCadastro(pl, con, aba, "CST do ICMS usados (coluna 'CST ICMS')", cstIcms, "SELECT FIRST 1 DESCTRATTRIB FROM LFTRATTRIB WHERE CODEMP=? AND CODTRATTRIB=?", true, false);
		secaoCadastro(pl, con, aba, "CSOSN usados (Simples Nacional)", csosn, "SELECT FIRST 1 DESCCSOSN FROM LFCSOSN WHERE CODEMP=? AND CSOSN=?", true, true);
		secaoCadastro(pl, con, aba, "Regras fiscais usadas (coluna 'Regra fiscal')", regras, "SELECT FIRST 1 DESCREGRA FROM LFREGRAFISCAL WHERE CODEMP=? AND CODREGRA=?", true, false);
		secaoCadastro(pl, con, aba, "CST do PIS usados", cstPis, "SELECT DESCCSTPIS FROM SPCSTPIS WHERE CSTPIS=?", false, false);
		secaoCadastro(pl, con, aba, "CST da COFINS usados", cstCofins, "SELECT DESCCSTCOFINS FROM SPCSTCOFINS WHERE CSTCOFINS=?", false, false);
		secaoCadastro(pl, con, aba, "Mensagens fiscais usadas (coluna 'Cód. mensagem')", usadas, "SELECT FIRST 1 MENS FROM LFMENSAGEM WHERE CODEMP=? AND CODMENS=?", true, false);

		// os codigos-chave (CST, CSOSN...) sao texto: pra nao virar numero e perder zeros
		aba.ignoraNumeroComoTexto(0, 0, linLegenda, 0);
	}

	private static void secao(PlanilhaXlsx pl, PlanilhaXlsx.Aba aba, String titulo, Map<String, String> itens) {
		cabecalhoSecao(pl, aba, titulo);
		int est0 = pl.estilo(new PlanilhaXlsx.Estilo().borda().alinha("center").formato("@"));
		int est1 = pl.estilo(new PlanilhaXlsx.Estilo().borda().alinha("left").quebra());
		for (Map.Entry<String, String> e : itens.entrySet()) {
			aba.texto(linLegenda, 0, e.getKey(), est0);
			aba.texto(linLegenda, 1, e.getValue(), est1);
			linLegenda++;
		}
		// A blank row separates this section from the next.
		linLegenda++;
	}

	private static void cabecalhoSecao(PlanilhaXlsx pl, PlanilhaXlsx.Aba aba, String titulo) {
		int estSecao = pl.estilo(new PlanilhaXlsx.Estilo().negrito().corFonte("FFFFFF").fundo("1F4E78").borda());
		aba.texto(linLegenda, 0, titulo, estSecao);
		aba.vazio(linLegenda, 1, estSecao);
		aba.mescla(linLegenda, 0, linLegenda, 1);
		linLegenda++;
		int estCol = pl.estilo(new PlanilhaXlsx.Estilo().negrito().fundo("D9E1F2").borda().alinha("center"));
		aba.texto(linLegenda, 0, "Código", estCol);
		aba.texto(linLegenda, 1, "Significado", pl.estilo(new PlanilhaXlsx.Estilo().negrito().fundo("D9E1F2").borda().alinha("left")));
		linLegenda++;
	}

	// monta a secao consultando a descricao de cada codigo efetivamente usado
	private static void secaoCadastro(PlanilhaXlsx pl, Connection con, PlanilhaXlsx.Aba aba, String titulo, Set<String> codigos, String sql, boolean porEmpresa, boolean resumeDescricao) {
		// Sections for code types that never appeared in the data are skipped entirely.
		if (codigos.size() == 0)
			return;
		Map<String, String> itens = new TreeMap<>();
		for (String cod : codigos) {
			String desc = busca(con, sql, porEmpresa, cod);
			if (desc == null)
				desc = "(descrição não encontrada no cadastro)";
			desc = desc.trim();
			// For CSOSN only the text before the first " - " is kept. For "101 - Tributada ... -
			// x" that gives "101". An index of 0 is not cut, so the text never becomes empty.
			if (resumeDescricao && desc.indexOf(" - ") > 0)
				desc = desc.substring(0, desc.indexOf(" - "));
			itens.put(cod, desc);
		}
		secao(pl, aba, titulo, itens);
	}

	private static String busca(Connection con, String sql, boolean porEmpresa, String codigo) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement(sql);
			int p = 1;
			if (porEmpresa)
				ps.setInt(p++, Aplicativo.iCodEmp);
			// The message code is bound as an integer, detected by the column name in the SQL. A
			// non-numeric code throws here, is caught, and yields null.
			if (sql.indexOf("CODMENS") >= 0)
				ps.setInt(p, Integer.parseInt(codigo));
			else
				ps.setString(p, codigo);
			rs = ps.executeQuery();
			// Only the first row is used; a missing row returns null, which becomes the "not
			// found" text.
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception err) {
			err.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
