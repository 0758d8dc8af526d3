/*
 * Builds the production-planning module's main window. The constructor registers a tree of menu
 * entries and toolbar buttons, each tying a numeric code to a screen class, and then fills the
 * inherited about-box fields. main runs startup gates in a fixed order: an expiry-date check that
 * can exit or warn, a credential check that can exit, and an optional demo notice that also tags
 * the version string. It then sets the look and feel, builds the window and shows it. The static
 * version string is shared: main may append to it and the constructor reads it into the window
 * title, so that append must happen before construction.
 */
package br.com.torsalio.modulos.pcp;

import br.com.torsalio.modulos.gms.ERMA;
import br.com.torsalio.modulos.gms.FConsRMA;
import br.com.torsalio.modulos.gms.FConsRmaItem;
import br.com.torsalio.modulos.gms.FRComisProd;

import erp.base.*;
import erp.base.EAlmox;
import erp.base.EBalanco;
import erp.base.ECLFiscal;
import erp.base.EConsEstoque;
import erp.base.EConsPreco;
import erp.base.EConsSaldoFabric;
import erp.base.EConsSaldoMatPrim;
import erp.base.EDelInventario;
import erp.base.EEdtInventario;
import erp.base.EFornecedor;
import erp.base.EGeraInventario;
import erp.base.EGrupo;
import erp.base.EInventario;
import erp.base.EKardex;
import erp.base.EKardex2;
import erp.base.EMarca;
import erp.base.EProcessaEstoq;
import erp.base.EProduto;
import erp.base.ERColetaProdM1;
import erp.base.ERColetaProdM2;
import erp.base.ERConfEstoq;
import erp.base.ERDemanda;
import erp.base.EREstoqueMin;
import erp.base.ERInventario;
import erp.base.ERMovProd;
import erp.base.ERResMensalRecMatPrima;
import erp.base.ERSaldoLote;
import erp.base.ERVencLote;
import erp.base.ETipoMov;
import erp.base.ETrocaAlmox;
import erp.base.EUnidade;
import erp.base.FRInvFiliais;
import erp.base.FTipoFor;
import erp.funcoes.Funcoes;
import erp.producao.ECadColetor;
import erp.producao.ECompColeta;
import erp.producao.EConfColeta;
import erp.producao.EEPA;
import erp.producao.EExpFaturMatPrima;
import erp.producao.EGTI;
import erp.producao.EParamColeta;
import erp.producao.ERecebMateriaPrima;
import erp.producao.ESolicColeta;
import erp.telas.Aplicativo;
import erp.telas.AplicativoPD;
import erp.telas.EPrincipalPD;
import erp.telas.LoginPD;

import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * The whole module is one frame subclass. All menu and toolbar setup happens in its constructor,
 * and main decides whether that constructor runs at all.
 */
public class ERP_PCP extends AplicativoPD implements ActionListener{

	
	/**
	 * Static and not final because main appends a demo suffix to it. Its value is read once, into
	 * the window title built by the constructor.
	 */
	private static String versao = "6.7 2026 11.04";	
	
	/**
	 * Registers every menu entry and toolbar button, then sets the inherited about-box fields. It
	 * makes no license or credential checks itself; those happen only in main.
	 */
	public ERP_PCP() {
		
        // The title concatenates versao at this moment, so changing versao after construction
        // leaves the title as it was. LoginPD is passed as a class rather than an instance, while
        // the main panel is built here.
        super("iconsis.png", "login1.jpg",1,"Datasystem", 5,"ERP - Módulo Planejamento e Controle da Produção - Versão " + versao,null,new EPrincipalPD(null,"fundo03.jpg","lgJava1.jpg","login1.jpg"),LoginPD.class);
        // Menu calls follow a fixed pattern. The first argument is the code of the parent group
        // (-1 for a top-level menu) and the sixth is this entry's own code. Groups pass 0, false
        // and null where items pass 1, true and the screen class. Many codes also nest by digits,
        // e.g. 100100000 lies under 100000000.
        addOpcao(-1,0,"Manutenção","",'M',100000000,0,false,null);
        	addOpcao(100000000,0,"Tabelas","",'T',100100000,1,false,null);
        		// The children of Produtos use codes 1001200xx rather than 1001010xx, so the
        		// parent link comes from the first argument and not from the digits of the code.
        		addOpcao(100100000,0,"Produtos","",'P',100101000,2,false,null);
        			// Each item here passes 3 where its parent Produtos passes 2. The mnemonic
        			// characters of all items in this group, including the ones added further
        			// down, are distinct from each other.
        			addOpcao(100101000,1,"Classificação Fiscal","Classificação Fiscal",'l',100120020,3,true,ECLFiscal.class);
        			addOpcao(100101000,1,"Almoxarifado","Almoxarifado",'x',100120030,3,true,EAlmox.class);
        			addOpcao(100101000,1,"Grupo","Grupo",'r',100120040,3,true,EGrupo.class);
        			addOpcao(100101000,1,"Marca","Marca",'c',100120050,3,true,EMarca.class);
                    addOpcao(100101000,1,"Unidade","Unidade",'U',100120060,3,true,EUnidade.class);
        			addOpcao(100101000,1,"Produto","Produto",'P',100120070,3,true,EProduto.class);
        		// addSeparador takes only the code of the group it divides; here it splits the
        		// product tables from the PCP group.
        		addSeparador(100100000);
        		addOpcao(100100000,0,"PCP","PCP",'C',100102000,1,false,null);
        			addOpcao(100102000,1,"Tipos de recursos","Tipos de recursos",'T',100102010,2,true,FTipoRec.class);
        			addOpcao(100102000,1,"Recursos de produção","Recursos de produção",'R',100102020,2,true,FRecursos.class);
        			addOpcao(100102000,1,"Fases de produção","Fases de produção",'F',100102030,2,true,FFase.class);
        			addOpcao(100102000,1,"Estrutura","Estrutura de produto",'E',100102040,2,true,EEstrutura.class);
        			addOpcao(100102000,1,"Modelos de Lote","Modelo de lote",'E',100102050,2,true,FModLote.class);
        			addOpcao(100102000,1,"Tipo de Analise","Tipo de Analise",'A',100102060,2,true,FTipoAnalise.class);
        			addOpcao(100102000,1,"Método Analitico","Método Analitico",'A',100102070,2,true,FMetodoAnalitico.class);
        		addSeparador(100100000);
        		// These three items hang directly on Tabelas rather than on a subgroup. The
        		// supplier register is also reachable from the toolbar button that repeats its
        		// code 100104000.
        		addOpcao(100100000,1,"Tipo de fornecedor","Tipos de fornecedor",'i',100103000,2,true,FTipoFor.class);
        		addOpcao(100100000,1,"Fornecedor","Fornecedores",'F',100104000,2,true,EFornecedor.class);
        		addOpcao(100100000,1,"Coletor (coleta de leite)","Coletores do aplicativo de coleta de leite",'C',100105000,2,true,ECadColetor.class);
        	// Ferramentas and Preferências hold one item each at this point. Four more Ferramentas
        	// items and one more Preferências item are attached further down with the same group
        	// codes 100200000 and 100300000.
        	addOpcao(100000000,0,"Ferramentas","",'F',100200000,1,false,null);
        		addOpcao(100200000,1,"Excluir Produção","Excluir Produção",'E',100201000,2,true,EExcProducao.class);
        	addOpcao(100000000,0,"Preferências","",'P',100300000,1,false,null);
        		addOpcao(100300000,1,"Preferências de Produção","Preferências de Produção",'u',100301000,2,true,FPrefereProd.class);
        // Second top-level menu. Its direct items use codes from the 2001 to 2008 blocks, and its
        // Listagens subgroup is 200900000.
        addOpcao(-1,0,"Produção","",'P',200000000,0,false,null); 
        	// The milk-collection items that follow use codes 200100500 to 200101000, spaced by
        	// 100, so they fit between Ordens de produção and Simulação de OP without renumbering
        	// either.
        	addOpcao(200000000,1,"Ordens de produção","Ordens de produção",'O',200100000,1,true,EOP.class);
        	addOpcao(200000000,1,"Recebimento de Matéria-Prima","Recebimento de Matéria-Prima",'R',200100500,1,true,ERecebMateriaPrima.class);
        	addOpcao(200000000,1,"Exportação para Faturamento de Matéria-Prima","Exportação para Faturamento de Matéria-Prima",'E',200100600,1,true,EExpFaturMatPrima.class);
        	addOpcao(200000000,1,"Parâmetros e fechamento da coleta de leite","Parâmetros e fechamento da coleta de leite",'P',200100700,1,true,EParamColeta.class);
        	addOpcao(200000000,1,"Conferência da coleta diária","Conferência da coleta diária",'C',200100800,1,true,EConfColeta.class);
        	addOpcao(200000000,1,"Solicitações dos coletores","Solicitações dos coletores",'S',200100900,1,true,ESolicColeta.class);
        	addOpcao(200000000,1,"Comparativo diário x mensal da coleta","Comparativo diário x mensal da coleta",'D',200101000,1,true,ECompColeta.class);
        	addOpcao(200000000,1,"Simulação de OP","Simulação de OP",'S',200200000,1,true,FSimulaOP.class);
      	    addOpcao(200000000,1,"Agendamento de produção","Agendamento de produção",'A',200300000,1,true,FAgendProd.class);
      	    addOpcao(200000000,1,"Entrada de Produto Acabado (EPA)","Entrada de Produto Acabado (EPA)",'P',200400000,1,true,EEPA.class);
      	    addOpcao(200000000,1,"Guia de Transferência Interna (GTI)","Guia de Transferência Interna (GTI)",'G',200500000,1,true,EGTI.class);
            
        	addSeparador(200000000);
        	addOpcao(200000000,1,"Contra Prova","Contra prova",'P',200400000,1,true,FContraProva.class);
        	
        	addSeparador(200000000);
        	
        	// ERMA, FConsRMA and FConsRmaItem are imported from the br.com.torsalio.modulos.gms
        	// package, so these requisition screens are the same classes that package provides.
        	addOpcao(200000000,1,"Requisição de material","Requisição de material ao Almoxarifado",'R',200500000,1,true,ERMA.class);
        	addOpcao(200000000,1,"Pesquisa requisição de material","Pesquisa requisição de material",'P',200600000,1,true,FConsRMA.class);
        	addOpcao(200000000,1,"Pesquisa RMA por item","Pesquisa RMA por item",'i',200700000,1,true,FConsRmaItem.class);
        	addOpcao(200000000,1,"Baixa RMA via Cód.Barras","Baixa RMA",'B',200800000,1,true,FBaixaRMACodBar.class);
        	addSeparador(200000000);
        	// The reports in this subgroup pass level 1 like the plain Produção items, and the FSC
        	// reports sit one group deeper.
        	addOpcao(200000000,0,"Listagens","",'L',200900000,1,false,null); 
            	addOpcao(200900000,1,"Recebimento de Matéria-Prima M1","Recebimento de Matéria-Prima M1",'1',200900050,1,true,ERColetaProdM1.class);
            	addOpcao(200900000,1,"Recebimento de Matéria-Prima M2","Recebimento de Matéria-Prima M2",'2',200900060,1,true,ERColetaProdM2.class);
            	addOpcao(200900000,1,"Resumo Mansal Recebimento de Matéria-Prima","Resumo Mansal Recebimento de Matéria-Prima",'2',200900070,1,true,ERResMensalRecMatPrima.class);
	        	addOpcao(200900000,1,"Certificação de análise","Certificação de análise",'C',200900100,1,true,FRCertAnalise.class);
	        	addOpcao(200900000,1,"Análises","Análises",'C',200900200,1,true,FRAnalise.class);
	        	addOpcao(200900000,1,"Contra-Provas","Contra-Provas",'C',200900300,1,true,FRContraProva.class);
	        	addOpcao(200900000,1,"Produção M1","Produção M1",'P',200900400,1,true,FRProducao.class);
	        	addOpcao(200900000,1,"Produção M2","Produção M2",'P',200900400,1,true,FRProducao01.class);
	        	addOpcao(200900000,1,"Estruturas por item","Estruturas por item",'E',200900500,1,true,FREstruturaItem.class);
	        	addOpcao(200900000,1,"Comissionamento/produtividade","Comissionamento/produtividade",'M',200900600,1,true,FRComisProd.class);
	        	
	        	// Listagens FSC is attached to 200900000, so it opens inside Listagens rather than
	        	// at the Produção level, even though its own code 201000000 starts a new block.
	        	addOpcao(200900000,0,"Listagens FSC","",'F',201000000,1,false,null); 
        		addOpcao(201000000,1,"Consumo de matéria prima","Consumo de matéria prima",'C',201000100,1,true,FRConsumoMatFSC.class);
        		addOpcao(201000000,1,"Balanço de produção","Balanço de produção",'B',201000300,1,true,FRBalancoProdFSC.class);
        		addOpcao(201000000,1,"Balanço de produção por grupo","Balanço de produção por grupo",'A',201000400,1,true,FRBalancoProdGrupoFSC.class);
        		addOpcao(201000000,1,"Ordens de produção","Ordens de produção",'O',201000500,1,true,FREncomendasProducaoFSC.class);
        		addOpcao(201000000,1,"Extrato por produto","Extrato por produto",'E',201000600,1,true,FRExtratoPorProdutoFSC.class);

        			
        	        	
        // Estoque is the third top-level menu, with block 400000000; no entry in this constructor
        // uses the 3xxxxxxxx block.
        addOpcao(-1,0,"Estoque","",'E',400000000,0,false,null); 
        	addOpcao(400000000,1,"Kardex M1","Kardex M1",'K',400100100,1,true,EKardex.class);
        	addOpcao(400000000,1,"Kardex M2","Kardex M2",'a',400100200,1,true,EKardex2.class);
        	addOpcao(400000000,1,"Saldos Fabricação","Consulta de saldos dos Produtos de Fabricação",'F',400100400,2,true,EConsSaldoFabric.class);
        	addOpcao(400000000,1,"Saldos Matéria Prima/Embalagens","Consulta de saldos dos Produtos de Matéria Prima/Embalagens",'M',400100500,2,true,EConsSaldoMatPrim.class);
        	// Inventários has two subgroups: generated inventories under 400201000 and
        	// movement-based ones under 400202000.
        	addOpcao(400000000,0,"Inventários","",'I',400200000,1,false,null);
        		addOpcao(400200000,0,"Inventários gerados","",'g',400201000,1,false,null);
        			addOpcao(400201000,1,"Manutenção/emissão de Inventários","Manutenção/emissão de Inventários",'I',400201100,1,true,EInventario.class);
        			addOpcao(400201000,1,"Geração de Inventários","Geração de Inventários",'G',400201200,1,true,EGeraInventario.class);
        			addOpcao(400201000,1,"Deleção de Inventários","Deleção de Inventários",'D',400201300,1,true,EDelInventario.class);
        			addOpcao(400201000,1,"Edição de Inventários","Edição de Inventários",'E',400201400,1,true,EEdtInventario.class);
        			addOpcao(400201000,1,"Relatório de totais por filial","Relatório de totais por filial",'R',400201500,1,true,FRInvFiliais.class);
        		addOpcao(400200000,0,"Inventários pelo movimento","",'m',400202000,1,false,null);
        			addOpcao(400202000,1,"Registro de Inventário","Registro de Inventário",'R',400202100,2,true,ERInventario.class);
        		// The parent here is 400000000, so Balanços sits beside Inventários and not inside
        		// it. Processar Balanço is added to it later with code 400250200.
        		addOpcao(400000000,0,"Balanços","",'B',400250000,1,false,null);
        			addOpcao(400250000,1,"Manutenção de Balanços","Manutenção de Balanços",'M',400250100,1,true,EBalanco.class); 	
        		addSeparador(400000000); 
        		addOpcao(400000000,1,"Consulta Estoque","Consulta Estoque",'C',400300000,1,true,EConsEstoque.class);
        		addOpcao(400000000,1,"Consulta Produto","Consulta Produto",'P',400400000,1,true,EConsPreco.class);    
        		addOpcao(400000000,1,"Tipos de movimentos","Tipo de Movimento",'T',400500000,1,true,ETipoMov.class);
      	    addSeparador(400000000);      		  	     
        	addOpcao(400000000,1,"Reprocessa Estoque","Reprocessa Estoque",'R',400600000,1,true,EProcessaEstoq.class);
        	addSeparador(400000000);
        	// Estoque's Listagens subgroup uses codes 4007xx000. Transferências and Etiquetas de
        	// produtos join it later with codes 400709000 and 400710000.
        	addOpcao(400000000,0,"Listagens","",'L',400700000,1,false,null); 
	        	addOpcao(400700000,1,"Estoque mínimo","Estoque Mínimo",'s',400701000,2,true,EREstoqueMin.class);
	        	addOpcao(400700000,1,"Produtos/Movimentos","Listagem de Produtos",'P',400702000,2,true,ERMovProd.class);
	        	addOpcao(400700000,1,"Vencimentos de lote","Vencimento Lote",'V',400703000,2,true,ERVencLote.class);
	        	addOpcao(400700000,1,"Saldos de lote","Saldos de Lote",'l',400704000,2,true,ERSaldoLote.class);
	        	addOpcao(400700000,1,"Demanda","Demanda",'D',400705000,2,true,ERDemanda.class);
	        	addOpcao(400700000,1,"Conferência","Conferência de Estoque",'C',400706000,2,true,ERConfEstoq.class);
	        	// ERInventario is registered twice, here and as Registro de Inventário under
	        	// 400202000, with distinct codes, so the same screen class is reachable from two
	        	// places.
	        	addOpcao(400700000,1,"Inventário PEPS","Inventário PEPS",'I',400707000,2,true,ERInventario.class);
	        	addOpcao(400700000,1,"Custo de Produção","Custo de Produção",'u',400708000,2,true,FRCustoProducao.class);
	        	
	        addSeparador(400000000);
        	addOpcao(400000000,1,"Troca de Almoxarifado","Troca de Almoxarifado",'A',400800000,1,true,ETrocaAlmox.class);

        // Entries of the erp.base screens that open on their own.
        addOpcao(100101000,1,"Produto (avançado)","Cadastro de Produtos - Avançado",'v',100120080,3,true,EProdutoM01.class);
        addOpcao(100101000,1,"Manutenção de produtos","Manutenção da Tabela dos Produtos",'n',100120090,3,true,EEdtProd.class);
        addOpcao(100101000,1,"Manutenção de classificações fiscais","Manutenção da Tabela das Classificações fiscais",'f',100120100,3,true,EEdtClassFiscal.class);
        addOpcao(100101000,1,"Manutenção de CEST x NCM","Manutenção da Tabela dos CESTxNCM",'E',100120110,3,true,EEdtCESTNCM.class);
        addOpcao(100101000,1,"CEST","Cadastro de CEST",'S',100120115,3,true,ECEST.class);
        addOpcao(100101000,1,"Alteração de preços","Alteração de preços do Produto",'A',100120120,3,true,EFAlteraPrecosTabela.class);
        // Veículos goes straight under Tabelas with code 100106000, next after Coletor at
        // 100105000.
        addOpcao(100100000,1,"Veículos","Cadastro de Veiculos",'V',100106000,2,true,EVeiculo.class);
        addOpcao(100200000,1,"Ajustar codificação de produtos","Ajustar codificação alta de Produtos",'A',100202000,2,true,EAjustarCodProdutos.class);
        addOpcao(100200000,1,"Análise de preços","Análise de Margem, Precificação e Correção de Custos",'n',100203000,2,true,EAnalisePreco.class);
        addOpcao(100200000,1,"Exportar para o Série 900","Exportar dados de produtos para o Série 900",'S',100204000,2,true,EExpSerie900.class);
        addOpcao(100200000,1,"Monitor de sincronização","Monitor de Sincronização entre bancos de dados",'M',100205000,2,true,MonitorSincronizacao.class);
        addOpcao(100300000,1,"Servidores remotos","Cadastro de Servidores Remotos (DDNS)",'S',100302000,2,true,ECadServidor.class);
        // Five more Estoque items follow with codes 400900000 to 401300000, beyond the 4008 block
        // of Troca de Almoxarifado.
        addOpcao(400000000,1,"Auditoria de custos","Auditoria e Alteração de Custos",'u',400900000,1,true,EAlteraCusto.class);
        addOpcao(400000000,1,"Alteração de custos","Alteração do Custos do Produto",'l',401000000,1,true,FElimVincProd.class);
        addOpcao(400000000,1,"Excluir transferência","Excluir Transferência de Produtos",'x',401100000,1,true,EExcTransfEstoque.class);
        addOpcao(400000000,1,"Ajuste de reservas","Processa Ajuste de Reservas",'j',401200000,1,true,EProcessaAjusteReserva.class);
        addOpcao(400000000,1,"Reclassificação de produto","Reclassificação de Produto",'e',401300000,1,true,EReclasProduto.class);
        addOpcao(400250000,1,"Processar Balanço","Processar Balanço",'P',400250200,1,true,EProcessaBalanco.class);
        addOpcao(400700000,1,"Transferências","Relatório de Transferências entre Almoxarifados",'T',400709000,2,true,ERTransfEstoque.class);
        addOpcao(400700000,1,"Etiquetas de produtos","Etiquetas de produtos",'E',400710000,2,true,EProdEtiquetas.class);
        // Vendas opens a new top-level block at 500000000. Like Compras, Financeiro, Fiscal and
        // Serviços after it, it is defined only in this later section.
        addOpcao(-1,0,"Vendas","",'V',500000000,0,false,null);
        	addOpcao(500000000,0,"Vendas","",'V',500100000,1,false,null);
        		addOpcao(500100000,1,"Cópia de venda","Cópia de Venda",'C',500100100,2,true,ECopiaVenda.class);
        		addOpcao(500100000,1,"Manutenção de vendas","Manutenção de Vendas",'M',500100200,2,true,EEdtVenda.class);
        		addOpcao(500100000,1,"Exclusão de vendas","Exclusão de Vendas",'E',500100300,2,true,EExcVenda.class);
        	addOpcao(500000000,0,"Pedidos","",'P',500200000,1,false,null);
        		addOpcao(500200000,1,"Pesquisa de pedidos","Pesquisa Pedidos",'P',500200100,2,true,EPesquisaPed.class);
        		addOpcao(500200000,1,"Reabrir pedido","Reabrir o Pedido",'R',500200200,2,true,EAbrePedido.class);
        		addOpcao(500200000,1,"Cópia de pedido","Cópia de Pedido",'C',500200300,2,true,ECopiaPedido.class);
        		addOpcao(500200000,1,"Exclusão de pedidos","Exclusão de Pedidos",'E',500200400,2,true,EExcPedido.class);
        		addOpcao(500200000,1,"Converter pedidos em vendas","Converter Pedidos em Vendas",'v',500200500,2,true,EConvPedEmVenda.class);
        		addOpcao(500200000,1,"Vincular pedido a venda","Vincular Pedido a Venda",'V',500200600,2,true,EVincularPedidoVenda.class);
        	addOpcao(500000000,0,"Orçamentos","",'O',500300000,1,false,null);
        		addOpcao(500300000,1,"Cópia de orçamento","Cópia de Orçamento",'C',500300100,2,true,ECopiaOrcamento.class);
        		addOpcao(500300000,1,"Eliminar orçamentos","Eliminar Orçamentos",'E',500300200,2,true,FEliminaOrc.class);
        	addOpcao(500000000,0,"Clientes","",'C',500400000,1,false,null);
        		addOpcao(500400000,1,"Clientes x vendas x OS","Clientes X Vendas X Ordens de Serviço",'C',500400100,2,true,ECliVenOS.class);
        		addOpcao(500400000,1,"Clientes inativos","Consulta de Clientes inativos",'I',500400200,2,true,EConsClienteInativo.class);
        		addOpcao(500400000,1,"Etiquetas de clientes","Etiquetas de clientes",'E',500400300,2,true,EREtiquetaCliente.class);
        		addOpcao(500400000,1,"Envelopes e pacotes","Impressão de Envelopes e Pacotes de Envio",'n',500400400,2,true,EREndEnvelopeCli.class);
        	addOpcao(500000000,0,"Listagens","",'L',500500000,1,false,null);
        		addOpcao(500500000,1,"Vendas detalhadas","Relatório de Vendas Detalhadas",'V',500500100,2,true,ERVendasDetM01.class);
        		addOpcao(500500000,1,"Pedidos por item M2","Pedidos por Item M2",'P',500500200,2,true,ERPedidosItemM2.class);
        		addOpcao(500500000,1,"Pedidos/OSs/Vendas por item","Pedidos/OSs/Vendas por Item",'O',500500300,2,true,ERPedidosOSsVendasItem.class);
        		addOpcao(500500000,1,"Resumo diário de pedidos/OS","Resumo Diario - Pedidos/OS",'R',500500400,2,true,ERResDiarioPedOS.class);
        // Compras holds five items directly and a Listagens subgroup at 600600000 with two
        // purchase reports.
        addOpcao(-1,0,"Compras","",'o',600000000,0,false,null);
        	addOpcao(600000000,1,"Cópia de compra","Cópia de Compra",'C',600100000,1,true,ECopiaCompra.class);
        	addOpcao(600000000,1,"Devolução a partir de compra","Devolução/Estorno a partir de Compra",'D',600200000,1,true,EGeraDevCompra.class);
        	addOpcao(600000000,1,"Capturar chaves das compras","Capturar Chave de Notas de Compra",'h',600300000,1,true,ECaptChaveCompras.class);
        	addOpcao(600000000,1,"Capturar valores das compras","Capturar valores de Notas de Compra",'v',600400000,1,true,ECaptVlrCompras.class);
        	addOpcao(600000000,1,"Reimportar XMLs de compras","Reimportação dos XMLs de Notas de Compra",'R',600500000,1,true,EReimpXmlCompras.class);
        	addOpcao(600000000,0,"Listagens","",'L',600600000,1,false,null);
        		addOpcao(600600000,1,"Compras por CFOP","Sintético Compras por CFOP",'F',600600100,2,true,EREntradasCFOPM2.class);
        		addOpcao(600600000,1,"Compras por item","Compras por ítem M2",'i',600600200,2,true,EREntradasItemM3.class);
        addOpcao(-1,0,"Financeiro","",'F',700000000,0,false,null);
        	addOpcao(700000000,1,"Pagamentos em lote","Pagamentos em lote (baixa)",'P',700100000,1,true,EPagamentoLote.class);
        	addOpcao(700000000,1,"Emissão de boletos","Emissão de Boletos",'B',700200000,1,true,EEmitBoletos.class);
        	addOpcao(700000000,1,"Adiantamentos a fornecedores","Controle de Adiantamentos a Fornecedores",'A',700300000,1,true,ERAdiantFor.class);
        // Fiscal has eight direct items, and its XMLs subgroup at 800900000 collects nine XML
        // tools.
        addOpcao(-1,0,"Fiscal","",'i',800000000,0,false,null);
        	addOpcao(800000000,1,"Cancelamento de venda","Cancelamento de Venda",'C',800100000,1,true,ECancVenda.class);
        	addOpcao(800000000,1,"Carta de correção de venda","Carta de Correção de Venda",'r',800200000,1,true,ECartaCorrecaoVenda.class);
        	addOpcao(800000000,1,"Carta de correção de compra","Carta de Correção de Compra",'o',800300000,1,true,ECartaCorrecaoCompra.class);
        	addOpcao(800000000,1,"Carta de correção de MDF-e","Carta de Correção de MDF-e",'M',800400000,1,true,ECartaCorrecaoMDFe.class);
        	addOpcao(800000000,1,"Inutilização de NF-e","Inutilização numérica de NFe",'I',800500000,1,true,EInutilizarNFe.class);
        	addOpcao(800000000,1,"Atualizar docto pelo XML","Atualizar Docto a partir do xml da NF-e",'A',800600000,1,true,EAtDoctoXmlNFe.class);
        	addOpcao(800000000,1,"Recuperar chave de venda","Recuperar Chave de Acesso da Vendas",'R',800700000,1,true,ERecuperaChaveVenda.class);
        	addOpcao(800000000,1,"Emissor de NF-e","Emissor de NF-e",'E',800800000,1,true,FEmissorNFe.class);
        	addOpcao(800000000,0,"XMLs","",'X',800900000,1,false,null);
        		addOpcao(800900000,1,"Capturar chaves das NF-e","Capturar Chaves das NFes pelos XMLs",'C',800900100,2,true,ECapturaChaveNFe.class);
        		addOpcao(800900000,1,"Corrigir digval","Corrigir digval dos XMLs",'d',800900200,2,true,ECorrigeDigVal.class);
        		addOpcao(800900000,1,"Correção dos XMLs","Correção dos XMLs de Venda",'o',800900300,2,true,ECorrigeXml.class);
        		addOpcao(800900000,1,"Exclusão de XMLs inválidos","Exclusão dos XMLs de Venda Inválidos",'E',800900400,2,true,EExcXmlInvalido.class);
        		addOpcao(800900000,1,"Exportação por período","Exportação dos XMLs por período",'p',800900500,2,true,EExpXmlCont.class);
        		addOpcao(800900000,1,"Exportação de XMLs de venda","Exportação dos XMLs de Venda",'x',800900600,2,true,EExpXmlFiltro.class);
        		addOpcao(800900000,1,"Recuperar XMLs autorizados","Recuperar xmls NF´s Autorizadas",'R',800900700,2,true,ERecuperarXmlNFsAut.class);
        		addOpcao(800900000,1,"Chaves de notas canceladas","Capturar Chave de Notas canceladas",'n',800900800,2,true,FECancXML.class);
        		addOpcao(800900000,1,"Enviar XMLs aos clientes","Capturar chaves e Enviar XML para os Clientes",'v',800900900,2,true,FEMailXML.class);
        // Serviços is the last top-level menu, with six items, all on service orders.
        addOpcao(-1,0,"Serviços","",'S',900000000,0,false,null);
        	addOpcao(900000000,1,"Reabrir OS","Reabrir o OS",'R',900100000,1,true,EAbreOS.class);
        	addOpcao(900000000,1,"Reabrir financeiro da OS","Reabrir financeiramente a OS",'f',900200000,1,true,EAbreOSFinanc.class);
        	addOpcao(900000000,1,"Bloqueio de OS","Bloqueio de OS",'B',900300000,1,true,EBloqOS.class);
        	addOpcao(900000000,1,"Cópia de OS","Cópia de Ordem de Serviço",'C',900400000,1,true,ECopiaOS.class);
        	addOpcao(900000000,1,"Itens da OS","Itens da OS",'I',900500000,1,true,EEdtItensOS.class);
        	addOpcao(900000000,1,"Migrar OSs para vendas","Migrar OSs para Vendas",'M',900600000,1,true,EMigrarOSparaVendas.class);

        // Toolbar buttons take an icon file, two labels, a code and the screen class. Fornecedor,
        // Estrutura, Ordens de Produção, Consulta estoque and Agendamento reuse the code of the
        // menu item that opens the same class.
        addBotao("btForneced.gif","Fornecedor","Fornecedor",100104000,EFornecedor.class);
    	addBotao("btEstProduto.gif","Estrutura de produto","Estrutura de produto",100102040, EEstrutura.class); 
    	addBotao("btProduto.gif","Produtos","Produto",100101000, EProduto.class);
       	addBotao("btOP.gif","Ordens de Produção","Ordens de Produção", 200100000,EOP.class);
        addBotao("btRma.gif","Requisição de material","Requisição de material", 200200000,ERMA.class);
       	addBotao("btEstoque.gif","Consulta estoque","Consulta estoque", 400300000,EConsEstoque.class);
        addBotao("btTarefas.gif","Agendamento de produção","Agendamento de produção", 200300000,FAgendProd.class);
      	
        // Called once, after every menu entry and button has been registered. New entries belong
        // above this call, not below it.
        ajustaMenu();
        
        
        
        // These inherited fields hold the module name, the system and company names, the support
        // address and the team list. They are set after the menu, so any read of them during the
        // menu setup above sees their earlier values.
        sNomeModulo = "Produção";
        sNomeSis = "Datasystem";
        sEmpSis = "Exemplo Sistemas S/A";
        sMailSuporte="suporte@empresa.example";
        // Eight entries are appended, each naming a team member and their roles.
        vEquipeSis.add("Pessoa Um - Supervisão / Analise / Programação");
        vEquipeSis.add("Pessoa Dois - Programação");
        vEquipeSis.add("Pessoa Três - Analise / Programação");
        vEquipeSis.add("Pessoa Quatro - Arte gráfica");
        vEquipeSis.add("Pessoa Cinco - Testes / Suporte");
        vEquipeSis.add("Pessoa Seis - Suporte");
        vEquipeSis.add("Pessoa Sete - Suporte");
        vEquipeSis.add("Pessoa Oito - Suporte");
      
       
        
	}
	
	 /**
	  * Startup gates run in a fixed order. Two of them end the process with System.exit(0) before
	  * any window exists: an expired copy and failed credentials. Every unqualified field used
	  * here must be static, because main is static.
	  */
	 public static void main(String[] args){
		 	// Becomes true only when the expiry check finds the limit date already past.
		 	boolean bloq = false;
		 	
		 	try {
				// The pattern is day/month/year, so the literal below must follow it. A string it
				// cannot parse throws ParseException, which the catch below reports.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("dd/MM/yyyy");
		
				// The limit is parsed as the midnight that starts that day, in the JVM's default
				// time zone.
				Date dataLimite = simpleDateFormat.parse("30/06/2027");
				// A limit that is not after now and is before now is simply one in the past. At
				// the exact millisecond of the limit neither test holds, so bloq stays false.
				// Example: one hour after that midnight, after() is false and before() is true, so
				// bloq is set.
				if (!dataLimite.after(new java.util.Date())) {
					if(dataLimite.before(new java.util.Date())) 
						bloq = true;
				}
				
				// dataDiff gets the current date and the limit, in that order. The result is
				// stored in the static day counter that decides, below, whether the expiring
				// warning appears.
				Aplicativo.iQtdDiasExp = Funcoes.dataDiff(new java.util.Date(),dataLimite);
				// Runs right after the counter is stored, so it sees this startup's value.
				Aplicativo.geraMenExpirado();
				
			} catch (Throwable e){
				Funcoes.criaTelaErro("Erro de controle de data!");
				e.printStackTrace();
			}

			// An expired copy shows MenValida and exits with status 0, so neither the credential
			// check nor the window is reached.
			if (bloq) {				
				JOptionPane.showMessageDialog(null,MenValida,"Atenção - Controle de Cópias Legais - Datasystem",JOptionPane.WARNING_MESSAGE);
				System.exit(0);
			} else {
				// The comparison is strict: with a count of 7 the warning shows, and with 10 or
				// more it does not.
				if (iQtdDiasExp < 10)
					JOptionPane.showMessageDialog(null,MenExpirando,"Atenção - Controle de Cópias Legais - Datasystem",JOptionPane.WARNING_MESSAGE);				
			}

			// Checked only after the expiry gate. A false result shows MenCreden and exits before
			// the look and feel or the window is set up.
			if (! Funcoes.getCred()) {
				JOptionPane.showMessageDialog(null,MenCreden,"Atenção - Controle de Cópias Legais - Datasystem",JOptionPane.WARNING_MESSAGE);
				System.exit(0);
			}

			// erpdemo is read unqualified from static main, so it is a static flag reached through
			// the class hierarchy.
			if (erpdemo) {
				// The suffix is appended before new ERP_PCP() runs, which is what puts it into the
				// window title.
				versao += " Demo" ;
				// The notice is informational: it is shown once, and startup continues whatever
				// the user clicks.
				JOptionPane.showMessageDialog(null,"Esta é uma versão de demonstração, com cadastros e operações limitadas.\n"+
						"Caso necessite de uma versão completa, solicite nos telefones:\n"+
						" (00) 0000-0000 / (00) 0000-0001 / (00) 0000-0002.\nE-Mail: suporte@empresa.example\n"+                        
						"Esta cópia expirará em 01/08/2009.\nLimite de Cadastros:\nClientes: Até 5\n" +
						"Produtos: Até 10\nCompras: Até 10\nOrçamentos: Até 20\nVendas: Até 30",
						"Atenção - Versão de Demonstração",JOptionPane.WARNING_MESSAGE);		
			}
		 	
	        try{
	        	// Called with the settings file name erp.ini before any frame component is
	        	// created.
	        	Aplicativo.setLookAndFeel("erp.ini");
	            // Setting the look and feel before constructing the frame means components created
	            // in the constructor pick it up without a later UI refresh. looks and iIndLooks
	            // are static members reached unqualified.
	            UIManager.setLookAndFeel(looks[iIndLooks].getClassName());
	        	// Construction registers the menus and sets the title from versao as it stands
	        	// now, after any demo suffix.
	        	ERP_PCP principal1 = new ERP_PCP();
	        	principal1.show();
	        	existeMensagem();
	        }
	        catch(Throwable err){
	            Funcoes.criaTelaErro("Erro de execução");
	            err.printStackTrace();
	        }
	       
	    }

}
